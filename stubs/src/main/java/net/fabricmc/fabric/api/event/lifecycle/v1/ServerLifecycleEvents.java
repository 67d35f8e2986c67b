// Stand-in for the host class net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {
    }

    public static final Event<ServerEvent> SERVER_STARTING = create();
    public static final Event<ServerEvent> SERVER_STARTED = create();
    public static final Event<ServerEvent> SERVER_STOPPING = create();
    public static final Event<ServerEvent> SERVER_STOPPED = create();

    private static Event<ServerEvent> create() {
        return new Event<>(hs -> s -> hs.forEach(h -> h.onServer(s)));
    }

    /**
     * Shared by all four events; Fabric API gives each its own interface.
     */
    public interface ServerEvent {
        void onServer(MinecraftServer server);
    }
}
