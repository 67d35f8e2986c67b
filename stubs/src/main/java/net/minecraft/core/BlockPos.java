// Stand-in for the host class net.minecraft.core.BlockPos.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** An integer block position; value equality. */
public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    /** Every position in the box between the two corners, inclusive. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        // Builds a list of separate positions, whereas Minecraft's version reuses one mutable
        // position while iterating, which is why callers copy each with immutable().
        List<BlockPos> out = new ArrayList<>();
        for (int i = Math.min(a.x, b.x); i <= Math.max(a.x, b.x); i++)
            for (int j = Math.min(a.y, b.y); j <= Math.max(a.y, b.y); j++)
                for (int k = Math.min(a.z, b.z); k <= Math.max(a.z, b.z); k++) out.add(new BlockPos(i, j, k));
        return out;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos offset(BlockPos d) { return offset(d.x, d.y, d.z); }
    public BlockPos subtract(BlockPos d) { return offset(-d.x, -d.y, -d.z); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos immutable() { return new BlockPos(x, y, z); }

    public double distSqr(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
    }
}
