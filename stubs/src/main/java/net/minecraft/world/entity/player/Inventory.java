// Stand-in for the host class net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** 36 slots; the selected one is held in the main hand. */
public class Inventory {
    public static final int SIZE = 36;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));
    private int selected;

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    /** Merges into matching stacks, then fills empty slots; false when some of it did not fit. */
    public boolean add(ItemStack stack) {
        for (ItemStack s : items) {
            if (stack.isEmpty()) return true;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copyAll());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    /**
     * This gives 36 here; Minecraft's inventory also counts armor and offhand, giving 41.
     */
    public int size() {
        return SIZE;
    }
}
