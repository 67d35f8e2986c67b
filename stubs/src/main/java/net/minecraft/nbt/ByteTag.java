// Stand-in for the host class net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public ByteTag copy() {
        return this;
    }
}
