// Stand-in for the host class net.minecraft.core.component.DataComponents.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;

public final class DataComponents {
    private DataComponents() {
    }

    /**
     * Being records, types with the same name are equal here; Minecraft's component types are
     * distinct registered objects.
     */
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("item_name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<Rarity> RARITY = new DataComponentType<>("rarity");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("max_stack_size");
    public static final DataComponentType<UseCooldown> USE_COOLDOWN = new DataComponentType<>("use_cooldown");
}
