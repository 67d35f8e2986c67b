// Stand-in for the host class net.minecraft.world.item.CreativeModeTab.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A creative tab: title, icon and the generator of its items, kept as the mod built them. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    /**
     * The generator is only stored; Minecraft's tab runs it to build its displayed items.
     */
    private final DisplayItemsGenerator generator;

    public CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    /**
     * Minecraft's Output also takes a visibility argument.
     */
    public interface Output {
        void accept(ItemStack stack);
    }

    public interface DisplayItemsGenerator {
        void accept(Object parameters, Output output);
    }

    /** Builds a tab. */
    public static class Builder {
        private Component title = Component.literal("");
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> { };

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
