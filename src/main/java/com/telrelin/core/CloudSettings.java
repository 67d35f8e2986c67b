/*
 * Persists one boolean, whether cloud men are enabled, in the overworld's saved data. Reads and
 * writes always resolve through the server's overworld, whichever level is passed, so every
 * dimension shares one value. A missing or new record counts as enabled.
 */
package com.telrelin.core;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-world switch for cloud men, stored with the overworld's data. */
public final class CloudSettings extends SavedData {
    public static final SavedDataType<CloudSettings> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("chaos_mod", "cloud_settings"),
            () -> new CloudSettings(true),
            Codec.BOOL.optionalFieldOf("cloud_men_enabled", true)
                    .codec().xmap(CloudSettings::new, settings -> settings.cloudMenEnabled),
            null);

    private boolean cloudMenEnabled;

    private CloudSettings(boolean enabled) {
        cloudMenEnabled = enabled;
    }

    private static CloudSettings get(ServerLevel level) {
        // computeIfAbsent loads the stored record or creates it through TYPE's supplier on first
        // access.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(TYPE);
    }

    public static boolean cloudMenEnabled(ServerLevel level) {
        return get(level).cloudMenEnabled;
    }

    public static void setCloudMenEnabled(ServerLevel level, boolean enabled) {
        CloudSettings settings = get(level);
        // setDirty is called only on a real change, so writing the same value does not mark the
        // data for saving.
        if (settings.cloudMenEnabled != enabled) {
            settings.cloudMenEnabled = enabled;
            settings.setDirty();
        }
    }
}
