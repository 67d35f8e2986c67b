// Stand-in for the host class net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Damage sources built from the damage type registry. */
public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        types = registries.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity attacker) {
        return new DamageSource(types.getOrThrow(key), attacker);
    }

    public DamageSource generic() { return source(DamageTypes.GENERIC, null); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL, null); }
    public DamageSource magic() { return source(DamageTypes.MAGIC, null); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
}
