// Stand-in for the host class net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    @Override
    public FloatTag copy() {
        return this;
    }
}
