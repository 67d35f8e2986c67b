// Stand-in for the host class net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    private ServerEntityEvents() {
    }

    public static final Event<Load> ENTITY_LOAD = new Event<>(hs -> (e, l) -> hs.forEach(h -> h.onLoad(e, l)));

    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }
}
