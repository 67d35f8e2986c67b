// Stand-in for the host class net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named tags. Each put* stores its own tag type (booleans as a byte 0/1); numeric getters read any
 * numeric tag, converting it, and fall back to the default for a missing or non-numeric one.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void putByte(String key, byte value) {
        put(key, new ByteTag(value));
    }

    public void putShort(String key, short value) {
        put(key, new ShortTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        put(key, new LongTag(value));
    }

    public void putFloat(String key, float value) {
        put(key, new FloatTag(value));
    }

    public void putDouble(String key, double value) {
        put(key, new DoubleTag(value));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public byte getByteOr(String key, byte fallback) {
        Number n = number(key);
        return n == null ? fallback : n.byteValue();
    }

    public short getShortOr(String key, short fallback) {
        Number n = number(key);
        return n == null ? fallback : n.shortValue();
    }

    /** The value of an integer-typed tag only. */
    public java.util.Optional<Integer> getInt(String key) {
        // Only an IntTag gives a value here; Minecraft's getInt converts any numeric tag, as the
        // getIntOr fallback getters in this stub do.
        return tags.get(key) instanceof IntTag t ? java.util.Optional.of(t.value()) : java.util.Optional.empty();
    }

    public int getIntOr(String key, int fallback) {
        Number n = number(key);
        return n == null ? fallback : n.intValue();
    }

    public long getLongOr(String key, long fallback) {
        Number n = number(key);
        return n == null ? fallback : n.longValue();
    }

    public float getFloatOr(String key, float fallback) {
        Number n = number(key);
        return n == null ? fallback : n.floatValue();
    }

    public double getDoubleOr(String key, double fallback) {
        Number n = number(key);
        return n == null ? fallback : n.doubleValue();
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        Number n = number(key);
        return n == null ? fallback : n.byteValue() != 0;
    }

    private Number number(String key) {
        return switch (tags.get(key)) {
            case ByteTag t -> t.value();
            case ShortTag t -> t.value();
            case IntTag t -> t.value();
            case LongTag t -> t.value();
            case FloatTag t -> t.value();
            case DoubleTag t -> t.value();
            case null, default -> null;
        };
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
