// Stand-in for the host class net.minecraft.world.item.CreativeModeTab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A creative tab: title, icon and the items its generator lists. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    public CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public Component getDisplayName() { return title; }
    public ItemStack getIconItem() { return icon.get(); }

    /** The stacks the tab shows, made afresh. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(null, out::add);
        return out;
    }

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
