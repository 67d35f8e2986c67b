// Stand-in for the host class net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    @Override
    public LongTag copy() {
        return this;
    }
}
