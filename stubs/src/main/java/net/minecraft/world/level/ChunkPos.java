// Stand-in for the host class net.minecraft.world.level.ChunkPos.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A 16 x 16 column of blocks. */
public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long pack() {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }
}
