/*
 * Stores the dread event switch, the last day each event ran and the island slot counter as saved
 * data, always in the overworld's storage, so all dimensions share one copy. Fields missing from
 * the save decode to enabled true, days -1 and counter 0.
 */
package com.telrelin.dread;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DreadSettings extends SavedData {
    public static final SavedDataType<DreadSettings> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("chaos_mod", "dread_events"), () -> new DreadSettings(true, -1, -1, 0),
            RecordCodecBuilder.create(i -> i.group(
                    Codec.BOOL.optionalFieldOf("enabled", true).forGetter(s -> s.enabled),
                    Codec.LONG.optionalFieldOf("last_hand_day", -1L).forGetter(s -> s.lastHandDay),
                    Codec.LONG.optionalFieldOf("last_eye_day", -1L).forGetter(s -> s.lastEyeDay),
                    Codec.INT.optionalFieldOf("next_island", 0).forGetter(s -> s.nextIsland)
            ).apply(i, DreadSettings::new)), null);

    public boolean enabled; public long lastHandDay, lastEyeDay; private int nextIsland;
    private DreadSettings(boolean enabled, long lastHandDay, long lastEyeDay, int nextIsland) { this.enabled = enabled; this.lastHandDay = lastHandDay; this.lastEyeDay = lastEyeDay; this.nextIsland = nextIsland; }
    /**
     * Always goes through the overworld, whatever level is passed in.
     */
    public static DreadSettings get(ServerLevel level) { return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE); }
    public void enabled(boolean value) { enabled = value; setDirty(); }
    /**
     * eye picks which day field is set; each setter marks the data dirty so it is written on save.
     */
    public void scheduled(boolean eye, long day) { if (eye) lastEyeDay = day; else lastHandDay = day; setDirty(); }
    /**
     * Increments before returning, so the first call gives slot 1. The cap allows slot 200000 at
     * most, which DreadRealms places at x 25,600,000.
     */
    public int allocateIsland() { if (nextIsland >= 200_000) throw new IllegalStateException("Void island limit reached"); setDirty(); return ++nextIsland; }
}
