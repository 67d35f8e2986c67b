// Stand-in for the host class net.minecraft.core.Direction.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1), UP(1, -1), NORTH(2, 2), SOUTH(3, 0), WEST(4, 1), EAST(5, 3);

    private final int data3d, data2d;

    Direction(int data3d, int data2d) {
        this.data3d = data3d;
        this.data2d = data2d;
    }

    /** Horizontal directions by their 2D index: 0 south, 1 west, 2 north, 3 east (wrapping). */
    public static Direction from2DDataValue(int value) {
        // -1 gives east here; Minecraft, using abs, gives west.
        int v = Math.floorMod(value, 4);
        for (Direction d : values()) if (d.data2d == v) return d;
        throw new IllegalStateException();
    }

    public int get3DDataValue() {
        return data3d;
    }
}
