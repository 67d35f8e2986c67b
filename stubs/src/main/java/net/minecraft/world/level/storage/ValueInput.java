// Stand-in for the host class net.minecraft.world.level.storage.ValueInput.
package net.minecraft.world.level.storage;

/** Named values an entity or block entity reads when it is loaded; missing ones give the default. */
public interface ValueInput {
    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    short getShortOr(String key, short fallback);

    byte getByteOr(String key, byte fallback);

    double getDoubleOr(String key, double fallback);

    float getFloatOr(String key, float fallback);

    String getStringOr(String key, String fallback);

    boolean getBooleanOr(String key, boolean fallback);
}
