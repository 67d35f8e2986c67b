// Stand-in for the host class net.minecraft.world.entity.Marker.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An invisible point entity that does not move. */
public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
    }
}
