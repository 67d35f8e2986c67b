// Stand-in for the host class net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public IntTag copy() {
        return this;
    }
}
