// Stand-in for the host class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: what class it makes, its size and base health, and whether it stays where it
 * is put (displays, markers) instead of falling.
 */
public final class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height, maxHealth;
    private final boolean fixed;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height, float maxHealth, boolean fixed) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.fixed = fixed;
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }

    public float width() { return width; }
    public float height() { return height; }
    public float maxHealth() { return maxHealth; }
    public boolean fixed() { return fixed; }

    /** The id's path, e.g. "zombie". */
    public String toShortString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
