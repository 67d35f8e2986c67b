// Stand-in for the host class net.minecraft.world.entity.ai.Brain.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A mob's memories; expiry is kept with the value, since no AI here reads it. */
public class Brain {
    private final Map<MemoryModuleType<?>, Object[]> memories = new HashMap<>();

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        memories.put(type, new Object[] {value, ticks});
    }
}
