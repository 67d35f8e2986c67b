// Stand-in for the host class net.minecraft.nbt.Tag.
package net.minecraft.nbt;

/** A value in a {@link CompoundTag}. */
public interface Tag {
    /** A deep copy; immutable tags return themselves. */
    Tag copy();
}
