// Stand-in for the host class net.minecraft.world.item.ItemCooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.UseCooldown;

/** Cooldowns keyed by cooldown group (the use_cooldown component's, else the item's id), counted in the owner's ticks. */
public class ItemCooldowns {
    private final Map<Identifier, Integer> endTicks = new HashMap<>();
    private int tick;

    private static Identifier group(ItemStack stack) {
        UseCooldown cooldown = stack.get(DataComponents.USE_COOLDOWN);
        Identifier item = Identifier.parse(stack.getItem().id());
        return cooldown != null ? cooldown.cooldownGroup().orElse(item) : item;
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(group(stack));
        return end != null && end > tick;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        endTicks.put(group(stack), tick + ticks);
    }

    public void tick() {
        tick++;
        endTicks.values().removeIf(end -> end <= tick);
    }
}
