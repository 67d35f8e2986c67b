// Stand-in for the host class net.minecraft.world.phys.Vec3.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** An immutable 3D vector. */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(BlockPos p) {
        return new Vec3(p.getX(), p.getY(), p.getZ());
    }

    public static Vec3 atCenterOf(BlockPos p) {
        return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 v) { return add(v.x, v.y, v.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 subtract(Vec3 v) { return add(-v.x, -v.y, -v.z); }
    public Vec3 scale(double k) { return new Vec3(x * k, y * k, z * k); }
    public double dot(Vec3 v) { return x * v.x + y * v.y + z * v.z; }
    public double lengthSqr() { return dot(this); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double distanceToSqr(Vec3 v) { return subtract(v).lengthSqr(); }
    public double distanceTo(Vec3 v) { return Math.sqrt(distanceToSqr(v)); }

    /** The unit vector; a vector shorter than 1e-4 becomes zero. */
    public Vec3 normalize() {
        double l = length();
        return l < 1.0E-4 ? ZERO : scale(1.0 / l);
    }

    public Vec3 lerp(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so a NaN component never matches and 0.0 matches -0.0; Minecraft's
        // Vec3 uses Double.compare, which gives the opposite in both cases.
        return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
