// Stand-in for the host class net.minecraft.world.phys.AABB.
package net.minecraft.world.phys;

/** An axis-aligned box. */
public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    /** The unit box of a block. */
    public AABB(net.minecraft.core.BlockPos p) {
        this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1);
    }

    public AABB inflate(double d) {
        return inflate(d, d, d);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB expandTowards(Vec3 v) {
        return new AABB(minX + Math.min(0, v.x), minY + Math.min(0, v.y), minZ + Math.min(0, v.z),
                maxX + Math.max(0, v.x), maxY + Math.max(0, v.y), maxZ + Math.max(0, v.z));
    }

    public AABB move(Vec3 v) {
        return new AABB(minX + v.x, minY + v.y, minZ + v.z, maxX + v.x, maxY + v.y, maxZ + v.z);
    }

    public boolean contains(Vec3 v) {
        return v.x >= minX && v.x < maxX && v.y >= minY && v.y < maxY && v.z >= minZ && v.z < maxZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /** Where the segment from a to b first enters this box, if it does. */
    public java.util.Optional<Vec3> clip(Vec3 a, Vec3 b) {
        // A segment that starts inside or on the box gives its start point here, while Minecraft's
        // clip counts only an entry strictly after the start and gives empty in that case.
        double t0 = 0, t1 = 1;
        double[] s = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (s[i] < lo[i] || s[i] > hi[i]) return java.util.Optional.empty();
                continue;
            }
            double ta = (lo[i] - s[i]) / d[i], tb = (hi[i] - s[i]) / d[i];
            t0 = Math.max(t0, Math.min(ta, tb));
            t1 = Math.min(t1, Math.max(ta, tb));
            if (t0 > t1) return java.util.Optional.empty();
        }
        return java.util.Optional.of(a.lerp(b, t0));
    }
}
