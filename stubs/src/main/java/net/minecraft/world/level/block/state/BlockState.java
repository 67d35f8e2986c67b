// Stand-in for the host class net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

/** A block in the world; block properties are not modelled, so each block has one state. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public float getDestroySpeed(Level level, BlockPos pos) {
        return block.hardness();
    }

    public FluidState getFluidState() {
        return new FluidState(block.isFluid());
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
