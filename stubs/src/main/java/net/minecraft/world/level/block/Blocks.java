// Stand-in for the host class net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The blocks the mod and the generated worlds name, with their hardness. */
public final class Blocks {
    private Blocks() {
    }

    public static final Block AIR = register("air", 0, false, false);
    public static final Block BEDROCK = register("bedrock", -1, false, false);
    public static final Block STONE = register("stone", 1.5F, false, false);
    public static final Block DIRT = register("dirt", 0.5F, false, false);
    public static final Block GRASS_BLOCK = register("grass_block", 0.6F, false, false);
    public static final Block BELL = register("bell", 5, false, true);
    public static final Block CHEST = register("chest", 2.5F, false, true);
    public static final Block BLACKSTONE = register("blackstone", 1.5F, false, false);
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", 50, false, false);
    public static final Block END_PORTAL = register("end_portal", -1, false, true);
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", -1, false, false);
    public static final Block NETHER_PORTAL = register("nether_portal", -1, false, false);
    public static final Block FIRE = register("fire", 0, false, false);
    public static final Block LAVA = register("lava", 100, true, false);
    public static final Block WATER = register("water", 100, true, false);
    public static final Block MAGMA_BLOCK = register("magma_block", 0.5F, false, false);

    /**
     * Only hardness and two flags are kept; Minecraft's blocks also carry explosion resistance,
     * sounds, collision and more, which callers of this stub never see.
     */
    private static Block register(String name, float hardness, boolean fluid, boolean blockEntity) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name),
                new Block(hardness, fluid, blockEntity));
    }
}
