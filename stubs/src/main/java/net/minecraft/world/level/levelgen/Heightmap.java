// Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    /** Both kinds read the same block map here: there are no leaves or non-blocking blocks. */
    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE }
}
