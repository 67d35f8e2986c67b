// Stand-in for the host class net.minecraft.world.item.Items.
package net.minecraft.world.item;

public final class Items {
    private Items() {
    }

    /**
     * Unregistered, unlike Minecraft's items, which live in the item registry.
     */
    public static final Item AIR = new Item("minecraft:air");
    public static final Item ECHO_SHARD = new Item("minecraft:echo_shard");
    public static final Item EMERALD = new Item("minecraft:emerald");
    public static final Item DIAMOND = new Item("minecraft:diamond");
    public static final Item ENDER_PEARL = new Item("minecraft:ender_pearl");
    public static final Item GOLD_INGOT = new Item("minecraft:gold_ingot");
}
