// Stand-in for the host class net.minecraft.world.entity.ai.memory.MemoryModuleType.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.util.Unit;

public record MemoryModuleType<U>(String name) {
    public static final MemoryModuleType<Unit> DIG_COOLDOWN = new MemoryModuleType<>("dig_cooldown");
}
