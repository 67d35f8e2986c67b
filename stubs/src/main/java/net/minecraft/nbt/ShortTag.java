// Stand-in for the host class net.minecraft.nbt.ShortTag.
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    @Override
    public ShortTag copy() {
        return this;
    }
}
