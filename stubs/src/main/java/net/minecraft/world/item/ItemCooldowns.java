// Stand-in for the host class net.minecraft.world.item.ItemCooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Cooldowns keyed by item, counted in the owner's ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tick;

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(stack.getItem());
        return end != null && end > tick;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        endTicks.put(stack.getItem(), tick + ticks);
    }

    public void tick() {
        tick++;
        endTicks.values().removeIf(end -> end <= tick);
    }
}
