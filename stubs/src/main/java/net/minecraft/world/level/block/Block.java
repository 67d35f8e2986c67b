// Stand-in for the host class net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** A block kind: its hardness (-1 unbreakable) and, for a few, a block entity and a fluid. */
public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final float hardness;
    private final boolean fluid, hasBlockEntity;
    private final BlockState defaultState = new BlockState(this);

    public Block(float hardness, boolean fluid, boolean hasBlockEntity) {
        this.hardness = hardness;
        this.fluid = fluid;
        this.hasBlockEntity = hasBlockEntity;
    }

    /** The block registered under this id; an unknown id gets a plain block of hardness 1. */
    public static Block byId(Identifier id) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        // This registers on demand; Minecraft's frozen block registry returns air for an unknown
        // id.
        return block != null ? block : Registry.register(BuiltInRegistries.BLOCK, id, new Block(1.0F, false, false));
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float hardness() {
        return hardness;
    }

    public boolean isFluid() {
        return fluid;
    }

    public boolean hasBlockEntity() {
        return hasBlockEntity;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
