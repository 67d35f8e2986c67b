/*
 * Drives one boss bar entirely through server commands. The constructor creates it full, `update`
 * moves its value and re-picks its viewers around a point each call, and `remove` deletes it. All
 * three address the same namespaced id.
 */
package com.telrelin.core;

import com.telrelin.airraid.Cmd;

import net.minecraft.server.level.ServerLevel;

/** Keeps one notched_10 boss bar for a world-event. Only players within the event range see it. */
public final class BossBar {
    private final ServerLevel level;
    private final String id;
    private final double range;

    public BossBar(ServerLevel level, String id, String title, String color, int max, double range) {
        this.level = level;
        // The "chaos_mod:" prefix is applied once here, so every later command uses the full
        // namespaced id.
        this.id = "chaos_mod:" + id;
        this.range = range;
        Cmd.run(level, "bossbar add %s {\"text\":\"%s\",\"bold\":true}", this.id, title);
        Cmd.run(level, "bossbar set %s color %s", this.id, color);
        Cmd.run(level, "bossbar set %s style notched_10", this.id);
        Cmd.run(level, "bossbar set %s max %d", this.id, max);
        // Value is set to max so the bar starts full.
        Cmd.run(level, "bossbar set %s value %d", this.id, max);
    }

    public void update(double x, double y, double z, float health) {
        // Math.round turns the float into an int and negative health clamps to 0. For example, 3.6
        // shows 4 and -2 shows 0.
        Cmd.run(level, "bossbar set %s value %d", id, Math.max(0, Math.round(health)));
        // The viewer set is recomputed on each call, so players who walk out drop off at the next
        // update. Range is truncated, so 48.9 becomes distance=..48.
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run bossbar set %s players @a[distance=..%d]",
                x, y, z, id, (int) range);
    }

    public void remove() {
        Cmd.run(level, "bossbar remove %s", id);
    }
}
