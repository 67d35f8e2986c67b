// Stand-in for the host class net.minecraft.core.registries.Registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public final class Registries {
    private Registries() {
    }

    public static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
}
