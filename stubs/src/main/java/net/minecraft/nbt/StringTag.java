// Stand-in for the host class net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public StringTag copy() {
        return this;
    }
}
