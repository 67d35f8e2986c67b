// Stand-in for the host class net.minecraft.world.entity.Relative.
package net.minecraft.world.entity;

/** Which teleport coordinates are relative; the mod always passes none. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
