// Stand-in for the host class net.minecraft.world.level.storage.TagValueInput.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Reads saved values from a {@link CompoundTag}. */
public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /** The tag read from. */
    public CompoundTag tag() {
        return tag;
    }

    /** The reporter and registries are accepted for the host's signature; plain values need neither. */
    public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public short getShortOr(String key, short fallback) { return tag.getShortOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
}
