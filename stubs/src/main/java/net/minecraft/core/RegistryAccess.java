// Stand-in for the host class net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.ResourceKey;

/** The server's data-driven registries (damage types, dimensions), by registry key. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public <T> void add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> registry = (Registry<T>) registries.get(key);
        if (registry == null) throw new NoSuchElementException("Missing registry " + key);
        return registry;
    }
}
