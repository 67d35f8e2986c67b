// Stand-in for the host class net.minecraft.world.level.Level.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;

/** A dimension: its key and random source; the server and client levels hold the rest. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    /**
     * Minecraft also has TRIGGER, which this stub omits.
     */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public abstract boolean isClientSide();

    public abstract RegistryAccess registryAccess();

    /**
     * Abstract here; Minecraft reads the game time from the level data.
     */
    public abstract long getGameTime();

    public abstract net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos);
}
