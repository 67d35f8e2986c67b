package com.telrelin.core;

import com.telrelin.airraid.Cmd;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * One dial that escalates everything. By default it's linked to the world's age (Chaos Level 1 on day
 * one, +1 per in-game day, capped at 5). It can also be forced to a fixed level.
 */
public final class ChaosLevel {
    private ChaosLevel() {
    }

    /**
     * Static, so the forced level is shared by all worlds until resetSession.
     */
    private static int override = 0; // 0 = automatic, 1-5 = forced
    private static int lastAnnounced = -1;

    /**
     * Index 0 is empty so TEXT[lvl] matches the level directly; lvl is always 1 to 5 when read.
     */
    private static final String[][] TEXT = {
            {},
            {"Chaos Level 1", "Enjoy it while it lasts."},
            {"Chaos Level 2", "The dead grow stronger..."},
            {"Chaos Level 3", "Storms and visitors from the sky."},
            {"Chaos Level 4", "The Underworld awakens."},
            {"Chaos Level 5", "MAXIMUM CHAOS"},
    };

    public static int get(ServerLevel level) {
        if (override > 0) return override;
        // 24000 ticks is one in-game day: day 0 gives level 1, day 4 and later give level 5.
        long days = level.getGameTime() / 24000L;
        return (int) Math.min(5, 1 + days);
    }

    public static void set(int lvl) {
        // Out-of-range values are clamped; 0 or below brings back automatic mode.
        override = Math.max(0, Math.min(5, lvl));
    }

    /** Runs every 40 ticks. Shows players a title whenever the effective level changes to above 1. */
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % 40 != 0) return;
        // Uses the first loaded level for the game time and the commands.
        ServerLevel level = server.getAllLevels().iterator().next();
        int lvl = get(level);
        if (lvl != lastAnnounced) {
            // The first check after a reset only records the level, so a session opening at level
            // 3 shows no title; a drop to level 1 is also silent.
            if (lastAnnounced != -1 && lvl > 1) { // level changed mid-session
                // Times must be set before title, which is what shows the subtitle.
                Cmd.run(level, "title @a times 10 70 20");
                Cmd.run(level, "title @a subtitle {\"text\":\"%s\",\"color\":\"gray\",\"italic\":true}", TEXT[lvl][1]);
                Cmd.run(level, "title @a title {\"text\":\"%s\",\"color\":\"%s\",\"bold\":true}",
                        TEXT[lvl][0], lvl >= 4 ? "dark_red" : "red");
                Cmd.run(level, "execute as @a at @s run playsound chaos_mod:chaos_level_up master @s ~ ~ ~ 1 1");
            }
            lastAnnounced = lvl;
        }
    }

    /** Clears the forced level and the announcement state. */
    public static void resetSession() {
        override = 0;
        lastAnnounced = -1;
    }
}
