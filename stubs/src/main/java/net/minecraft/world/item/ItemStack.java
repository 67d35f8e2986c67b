// Stand-in for the host class net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;

/** A count of one item with its components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public void shrink(int n) { count -= n; }
    public void grow(int n) { count += n; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    /** A separate stack with the same item, count and components. */
    public ItemStack copyAll() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    /** 64, or the stack's own max stack size component. */
    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        // This falls back to 64 for any item; in Minecraft the item decides, so ender pearls stack
        // to 16.
        return max != null ? max : 64;
    }

    /** Same item and same components: such stacks merge. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item.equals(b.item) && a.components.equals(b.components);
    }

    @Override
    public String toString() {
        Object model = get(DataComponents.ITEM_MODEL);
        return count + " " + (model != null ? model : item.id());
    }
}
