// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    public static final Registry<Block> BLOCK = create("block");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create("entity_type");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create("particle_type");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create("creative_mode_tab");

    /**
     * Registries start empty here; Minecraft's are filled with the game's content at bootstrap.
     */
    private static <T> Registry<T> create(String name) {
        return new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name)));
    }
}
