// Stand-in for the host class net.minecraft.core.Holder.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry value with the key it was found under. */
public record Holder<T>(ResourceKey<T> key, T value) {
    public boolean is(ResourceKey<T> other) {
        return key.equals(other);
    }
}
