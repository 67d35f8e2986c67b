// Stand-in for the host class net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Values by id, both ways. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Registering an id twice silently replaces the entry here; Minecraft rejects duplicates
        // and registration after the registry is frozen.
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }

    public Map<Identifier, T> entries() {
        return byId;
    }

    /** The entry under this key, or NoSuchElementException when there is none. */
    public Holder<T> getOrThrow(ResourceKey<T> entry) {
        T value = byId.get(entry.identifier());
        if (value == null) throw new NoSuchElementException("Missing " + entry + " in " + key);
        return new Holder<>(entry, value);
    }
}
