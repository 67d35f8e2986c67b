// Stand-in for the host class net.minecraft.world.level.storage.TagValueOutput.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Writes saved values into a {@link CompoundTag}. */
public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {
    }

    /** The reporter and registries are accepted for the host's signature; plain values need neither. */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
        return new TagValueOutput();
    }

    /** The tag written so far. */
    public CompoundTag buildResult() {
        return tag;
    }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putShort(String key, short value) { tag.putShort(key, value); }
    @Override public void putByte(String key, byte value) { tag.putByte(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
}
