// Stand-in for the host class net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(hs -> (o, n, a) -> hs.forEach(h -> h.afterRespawn(o, n, a)));

    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
