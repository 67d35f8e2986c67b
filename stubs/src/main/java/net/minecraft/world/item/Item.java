// Stand-in for the host class net.minecraft.world.item.Item.
package net.minecraft.world.item;

/** An item kind; its id is its registry name. */
public record Item(String id) {
}
