// Stand-in for the host class net.minecraft.core.component.DataComponentType.
package net.minecraft.core.component;

/** The key of one typed item component. */
public record DataComponentType<T>(String name) {
}
