// Stand-in for the host class net.minecraft.world.phys.BlockHitResult.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    /**
     * The flag means a miss here; Minecraft reads it as inside, still BLOCK.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean miss) {
        super(location);
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
