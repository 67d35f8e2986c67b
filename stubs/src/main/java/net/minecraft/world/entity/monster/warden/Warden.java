// Stand-in for the host class net.minecraft.world.entity.monster.warden.Warden.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;

public class Warden extends Mob {
    /**
     * A bare brain; Minecraft's drives the warden's behaviours.
     */
    private final Brain brain = new Brain();

    public Warden(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Brain getBrain() {
        return brain;
    }
}
