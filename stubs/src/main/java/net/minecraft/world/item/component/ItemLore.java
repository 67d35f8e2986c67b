// Stand-in for the host class net.minecraft.world.item.component.ItemLore.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
