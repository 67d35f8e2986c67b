// Stand-in for the host class net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

/** Whether a block holds a fluid. */
public record FluidState(boolean fluid) {
    public boolean isEmpty() {
        return !fluid;
    }
}
