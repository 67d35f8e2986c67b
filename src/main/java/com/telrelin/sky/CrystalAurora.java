/*
 * Runs a timed crystal-storm event from the server tick. tick checks the overworld clock once a
 * second and calls start on qualifying nights; start claims the session, skips time to night if
 * needed and announces it to every player. Each later tick raises the number of crystals spawned
 * along a ramp, drop queues a falling crystal near a random player, and after FALL ticks impact
 * obliterates living entities inside the radius and plays the effects. All state is static and
 * shared across calls; resetSession clears it, and tick clears it itself when the active level is
 * no longer the one the server holds.
 */
package com.telrelin.sky;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The green-sky crystal storm: on every 5th night, after sundown, enormous crystals rain down
 * around the players for 70 seconds.
 *
 * <p>A crystal is LETHAL: every living entity within {@link #IMPACT_RADIUS} of the impact is
 * obliterated, and the glowing ground ring is drawn with that same radius — everyone inside the
 * circle dies, everyone outside survives.</p>
 */
public final class CrystalAurora {
    private CrystalAurora() {}

    /**
     * Session length in ticks; crystals already falling when it ends still land afterwards.
     */
    public static final int LENGTH = 1400;     // 70 s
    public static final int CRYSTALS = 100;
    /**
     * Ticks from drop to impact; it is also sent to clients as the fall time, so the visual and
     * the kill happen together.
     */
    public static final int FALL = 36;
    /** Radius of both the glowing ring and the kill zone. */
    public static final double IMPACT_RADIUS = 4.0;

    /**
     * RGB triples in 0..1; a crystal's col indexes this table for its burst and ring colour.
     */
    private static final float[][] COLS = {
            {0.35f, 1.0f, 0.55f}, {0.30f, 0.90f, 1.0f}, {1.0f, 0.45f, 0.80f}, {0.70f, 0.45f, 1.0f} };

    private static final class Crystal {
        /**
         * t counts ticks since the drop; gy is the ground height the crystal lands on.
         */
        final ServerLevel level; final double x, gy, z; final int col; int t = 0;
        Crystal(ServerLevel level, double x, double gy, double z, int col) {
            this.level = level; this.x = x; this.gy = gy; this.z = z; this.col = col;
        }
    }

    /**
     * Non-null means a session is running, and it is the level the crystals spawn in.
     */
    private static ServerLevel activeLevel = null;
    private static int t = 0;
    private static int spawned = 0;
    /**
     * Overworld day index of the last session, so each day starts at most one; -1 means none yet.
     */
    private static long lastDay = -1;
    private static final List<Crystal> FALLING = new ArrayList<>();

    public static boolean active() { return activeLevel != null; }

    /** Force the whole 70-second show to start now. */
    public static void start(ServerLevel level) {
        if (activeLevel != null) return;
        activeLevel = level; t = 0; spawned = 0;
        long tod = level.getOverworldClockTime() % 24000L;
        // Outside the night window, time jumps forward to 18000 of the next possible cycle: tod
        // 6000 gives a jump of 12000, and tod 23500 gives floorMod(-5500, 24000) = 18500, landing
        // on 18000 the following day.
        if (tod < 13000 || tod >= 23000) {
            long jump = Math.floorMod(18000 - tod, 24000L);
            Cmd.run(level, "time add %d", (int) jump);
        }
        // Read after the jump, so a jump that crosses midnight records the new day.
        lastDay = level.getOverworldClockTime() / 24000L;
        // Each client gets the aurora effect for LENGTH ticks.
        for (ServerPlayer p : level.players())
            FxNet.sendTo(p, "aurora", p.getX(), p.getY(), p.getZ(), String.valueOf(LENGTH));
        Cmd.run(level, "title @a times 20 80 30");
        Cmd.run(level, "title @a subtitle "
                + "{\"text\":\"LETHAL CRYSTALS! Get outside the glowing circles!\",\"color\":\"aqua\"}");
        Cmd.run(level, "title @a title "
                + "{\"text\":\"THE CRYSTAL AURORA\",\"color\":\"green\",\"bold\":true}");
        Cmd.run(level, "execute as @a at @s run playsound "
                + "minecraft:block.amethyst_block.resonate master @s ~ ~ ~ 1 0.6");
        Cmd.run(level, "execute as @a at @s run playsound "
                + "minecraft:block.beacon.activate master @s ~ ~ ~ 1 0.5");
    }

    // ===== progression (every 5th night, after sundown) ===============================
    public static void tick(MinecraftServer server) {
        // Drop any session/crystals that reference a ServerLevel the server no longer holds.
        if (activeLevel != null && server.getLevel(activeLevel.dimension()) != activeLevel) {
            resetSession();
        }
        FALLING.removeIf(c -> server.getLevel(c.level.dimension()) != c.level);
        // Checked once a second (every 20 ticks), and only while no session is running.
        if (server.getTickCount() % 20 == 0 && activeLevel == null) {
            ServerLevel ow = server.overworld();
            long clock = ow.getOverworldClockTime();
            long day = clock / 24000L, tod = clock % 24000L;
            // day % 5 == 4 picks days 4, 9, 14 and so on, between 13000 and 21999 of that day, and
            // not a day already used.
            if (day % 5 == 4 && tod >= 13000 && tod < 22000 && day != lastDay) {
                // lastDay is set only when players are present, so a night with an empty overworld
                // is retried on the next check.
                if (!ow.players().isEmpty()) { lastDay = day; start(ow); }
            }
        }

        if (activeLevel != null) {
            t++;
            // Ramp: zero crystals for the first 80 ticks, then linear up to 100 at t = 1180; at t
            // = 630 the target is 100 * 550 / 1100 = 50. The last 220 ticks add nothing.
            int target = (int) Math.min(CRYSTALS, Math.max(0, CRYSTALS * (t - 80) / 1100.0));
            // Every count is consumed even when drop returns early, so a skipped crystal is not
            // retried.
            while (spawned < target) { spawned++; drop(activeLevel); }
            if (t >= LENGTH) activeLevel = null;
        }

        Iterator<Crystal> it = FALLING.iterator();
        while (it.hasNext()) {
            Crystal c = it.next();
            // Pre-increment makes the impact happen on the FALL-th tick after the drop.
            if (++c.t >= FALL) { impact(c); it.remove(); }
        }
    }

    /** Drops one crystal near a random living player; ~30% land within 6 blocks of them. */
    private static void drop(ServerLevel level) {
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (p.isAlive() && !p.isSpectator()) ps.add(p);
        if (ps.isEmpty()) return;
        RandomSource r = level.getRandom();
        ServerPlayer p = ps.get(r.nextInt(ps.size()));
        // 30% land 0 to 6 blocks away; the rest land in a band 6 to 44 blocks from the player.
        double d = r.nextDouble() < 0.3 ? r.nextDouble() * 6.0 : 6.0 + r.nextDouble() * 38.0;
        double a = r.nextDouble() * Math.PI * 2;
        double x = p.getX() + Math.cos(a) * d, z = p.getZ() + Math.sin(a) * d;
        int gy = FxNet.groundY(level, x, z);
        // Ground more than 60 blocks above or below the player is skipped.
        if (Math.abs(gy - p.getY()) > 60) return;
        int col = r.nextInt(COLS.length);
        // The client gets fall time, colour and radius, so the drawn ring matches the kill zone.
        FxNet.send(level, "lightcrystal", x, gy, z, 200,
                FALL + "," + col + "," + IMPACT_RADIUS);
        FALLING.add(new Crystal(level, x, gy, z, col));
    }

    private static void impact(Crystal c) {
        float[] k = COLS[c.col];
        String rgb = k[0] + "," + k[1] + "," + k[2];
        FxNet.send(c.level, "burst", c.x, c.gy + 1, c.z, 160, "3.0," + rgb + ",18");
        // The ring radius is the literal 4.0 here, not IMPACT_RADIUS.
        FxNet.send(c.level, "ring", c.x, c.gy + 0.2, c.z, 160, "4.0,16," + rgb);
        FxNet.shake(c.level, c.x, c.gy, c.z, 20, 0.35);
        // The box pre-filters; the predicate then keeps only entities inside the sphere centred
        // half a block above ground.
        double cy = c.gy + 0.5, r = IMPACT_RADIUS;
        AABB bounds = new AABB(c.x - r, cy - r, c.z - r, c.x + r, cy + r, c.z + r);
        for (LivingEntity entity : c.level.getEntitiesOfClass(LivingEntity.class, bounds,
                e -> e.isAlive() && e.distanceToSqr(c.x, cy, c.z) <= r * r)) {
            FxNet.obliterate(c.level, entity);
        }
        // Power r / 2 = 2 with interaction NONE, so the explosion does not break blocks.
        c.level.explode(null, c.x, cy, c.z, (float) (r / 2.0), Level.ExplosionInteraction.NONE);
        Cmd.run(c.level,
                "playsound minecraft:block.amethyst_block.break master @a %.1f %.1f %.1f 3 0.6",
                c.x, c.gy, c.z);
        Cmd.run(c.level,
                "playsound minecraft:block.glass.break master @a %.1f %.1f %.1f 2 1.4",
                c.x, c.gy, c.z);
    }

    /** Clears per-session state. */
    public static void resetSession() {
        // lastDay back to -1 lets the same day trigger again.
        activeLevel = null; t = 0; spawned = 0; lastDay = -1; FALLING.clear();
    }
}
