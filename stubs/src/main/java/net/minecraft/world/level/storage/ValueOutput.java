// Stand-in for the host class net.minecraft.world.level.storage.ValueOutput.
package net.minecraft.world.level.storage;

/** Named values an entity or block entity writes when it is saved. */
public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putShort(String key, short value);

    void putByte(String key, byte value);

    void putDouble(String key, double value);

    void putFloat(String key, float value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);
}
