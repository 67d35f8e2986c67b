// Stand-in for the host class net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    @Override
    public DoubleTag copy() {
        return this;
    }
}
