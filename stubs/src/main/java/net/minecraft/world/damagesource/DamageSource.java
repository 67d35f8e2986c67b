// Stand-in for the host class net.minecraft.world.damagesource.DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** A damage type and the entity that caused it, if any. */
public class DamageSource {
    private final Holder<DamageType> type;
    /**
     * Only one entity is kept here; Minecraft's DamageSource also keeps a direct entity and a
     * source position.
     */
    private final Entity attacker;

    public DamageSource(Holder<DamageType> type) {
        this(type, null);
    }

    public DamageSource(Holder<DamageType> type, Entity attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public Entity getEntity() {
        return attacker;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    @Override
    public String toString() {
        return type.key().identifier() + (attacker != null ? " by " + attacker : "");
    }
}
