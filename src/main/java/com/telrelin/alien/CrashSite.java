package com.telrelin.alien;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * A crashed UFO near a player: a crater with the wreck model, scattered fires and alien guards.
 * Once every guard is dead the loot drops, and 30 seconds later the wreck blows up and the site
 * ends. A site that is never cleared times out after 15 minutes. All timing is tick-counted.
 */
public final class CrashSite {

    /**
     * Tick spawns a new site only while this list is empty, so at most one site is started at a
     * time.
     */
    private static final List<CrashSite> SITES = new ArrayList<>();
    /**
     * Never reset, so tags stay unique across sessions.
     */
    private static int nextId = 1;

    private final ServerLevel level;
    private final String tag;
    private final double x, y, z;
    private final List<AlienManager.Alien> guards = new ArrayList<>();
    private int age = 0;
    /**
     * The first tick with no guards flips this once and switches step() to the loot countdown.
     */
    private int clearedAt = -1; // age of the all-guards-dead moment, -1 while still guarded

    private CrashSite(ServerLevel level, double x, double y, double z) {
        this.level = level;
        this.tag = "chaos_crash_" + (nextId++);
        this.x = x; this.y = y; this.z = z;
    }

    // ===== site creation =====================================================

    public static void crashNear(ServerLevel level, ServerPlayer p) {
        RandomSource r = level.getRandom();
        // 50–90 blocks from the player in a random direction
        double ang = r.nextDouble() * Math.PI * 2;
        double dist = 50 + r.nextDouble() * 40;
        double x = p.getX() + Math.cos(ang) * dist, z = p.getZ() + Math.sin(ang) * dist;
        double gy = FxNet.groundY(level, x, z);
        CrashSite s = new CrashSite(level, x, gy, z);

        // crater: a bowl up to 3 blocks deep at the center, also clearing 2 blocks above ground
        int rr = 7;
        for (int dx = -rr; dx <= rr; dx++) {
            for (int dz = -rr; dz <= rr; dz++) {
                double dd = Math.sqrt(dx * dx + dz * dz);
                if (dd > rr) continue;
                // Example: the center column is 3 deep, at 3.5 blocks out round(1.5) = 2, and at
                // the rim it is 0.
                int depth = (int) Math.round(3.0 * (1.0 - dd / rr));
                for (int dy = 2; dy >= -depth; dy--) {
                    BlockPos pos = BlockPos.containing(x + dx, gy + dy, z + dz);
                    // Blocks harder than 3.0 are kept, so the crater can be partial in stone-heavy
                    // ground.
                    if (FxNet.breakable(level, pos, 3.0f)) level.destroyBlock(pos, false);
                }
            }
        }
        // the wreck: UFO display model sunk slightly into the crater, random yaw and size
        float yaw = (float) (r.nextDouble() * 360.0);
        com.telrelin.airraid.DisplayModels.summon(level, com.telrelin.airraid.DisplayModels.UFO,
                x, gy - 0.6, z, yaw, 24.0f + r.nextFloat() * 10.0f, 0.8f, s.tag, false);
        // scorch: a few fires scattered around the crater
        for (int i = 0; i < 10; i++) {
            double a = r.nextDouble() * Math.PI * 2, dd = 6 + r.nextDouble() * 6;
            // Fire goes on the ground surface and only into air with a solid block under it.
            BlockPos pos = BlockPos.containing(x + Math.cos(a) * dd, FxNet.groundY(level, x + Math.cos(a) * dd, z + Math.sin(a) * dd), z + Math.sin(a) * dd);
            if (level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir())
                level.setBlock(pos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
        }

        // guards: 4–6 aliens in a ring around the wreck
        int n = 4 + r.nextInt(3);
        for (int i = 0; i < n; i++) {
            // Spreads the guards evenly over the circle, then adds up to 0.5 rad of jitter so the
            // ring is not regular.
            double a = i * Math.PI * 2 / n + r.nextDouble() * 0.5;
            double dd = 8 + r.nextDouble() * 4;
            double ax = x + Math.cos(a) * dd, az = z + Math.sin(a) * dd;
            s.guards.add(AlienManager.spawnAlien(level, ax, FxNet.groundY(level, ax, az), az));
        }

        // the impact: an explosion that breaks no blocks, effects, sound and a title for nearby players
        level.explode(null, x, gy + 1.0, z, 2.5f, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        FxNet.send(level, "ring", x, gy, z, 200, "18,30,0.35,0.33,0.3");
        FxNet.send(level, "burst", x, gy + 1.0, z, 200, "4,1,0.6,0.3,30");
        FxNet.shake(level, x, gy, z, 120, 0.6);
        Cmd.run(level, "playsound minecraft:entity.generic.explode master @a %.1f %.1f %.1f 12 0.5", x, gy, z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..250] times 5 60 15", x, gy, z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..250] subtitle {\"text\":\"Follow the smoke. Beat the guards to loot the wreck.\",\"color\":\"gray\"}", x, gy, z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..250] title {\"text\":\"A UFO CRASHED NEARBY\",\"color\":\"green\",\"bold\":true}", x, gy, z);
        SITES.add(s);
    }

    // ===== per-tick site life =================================================

    public static void tick(MinecraftServer server) {
        // Every 1200 ticks (offset 600), while no site exists: a 1 in 4 chance of a crash near a
        // random player in the first level.
        if (server.getTickCount() % 1200 == 600 && SITES.isEmpty()) {
            // Only the first level returned is used for crashes.
            ServerLevel level = server.getAllLevels().iterator().next();
            List<ServerPlayer> ps = level.players().stream()
                    .filter(pl -> !pl.isSpectator() && !pl.isCreative()).toList(); // spectators and creative players are skipped
            if (!ps.isEmpty() && level.getRandom().nextInt(4) == 0) {
                CrashSite.crashNear(level, ps.get(level.getRandom().nextInt(ps.size())));
            }
        }
        for (var it = SITES.iterator(); it.hasNext(); ) {
            CrashSite s = it.next();
            // Finished sites kill any remaining guards and unregister their drivers; the model is
            // removed by tag.
            if (!s.step()) {
                com.telrelin.airraid.DisplayModels.remove(s.level, s.tag);
                for (var a : s.guards) {
                    // Guards still alive at a timeout are killed here.
                    Cmd.run(s.level, "kill %s", a.driver);
                    Cmd.run(s.level, "kill %s", a.body);
                    AlienManager.DRIVERS.remove(a.driver);
                }
                it.remove();
            }
        }
    }

    /** @return false when the site is finished (explosion fired or it timed out) */
    private boolean step() {
        age++;
        RandomSource r = level.getRandom();
        // smoke and sparks mark the wreck
        if (age % 6 == 0) {
            Cmd.run(level, "particle minecraft:campfire_signal_smoke %.2f %.2f %.2f 1.2 0.6 1.2 0.02 3 force", x, y + 1.5, z);
        }
        if (age % 17 == 0) {
            Cmd.run(level, "particle minecraft:electric_spark %.2f %.2f %.2f 2 0.8 2 0.4 25 force", x, y + 1.2, z);
            if (r.nextInt(3) == 0) Cmd.run(level, "playsound minecraft:block.beacon.ambient hostile @a %.1f %.1f %.1f 2 0.6", x, y, z);
        }

        if (clearedAt < 0) {
            // guarded phase: tick the guards and drop the ones that are gone
            guards.removeIf(a -> !AlienManager.tickAlien(a, null));
            if (guards.isEmpty()) {
                clearedAt = age;
                AlienLoot.drop(level, x, y + 1.5, z, true);
                Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..60] actionbar {\"text\":\"UFO wreck cleared! Grab the loot - it's going to blow!\",\"color\":\"green\",\"bold\":true}", x, y, z);
            }
            // 18000 ticks equals 15 minutes at 20 ticks per second. The timeout only applies while
            // the site is still guarded.
            return age < 18000; // times out after 15 minutes
        }

        // loot phase: countdown warning, then the wreck blows up
        int t = age - clearedAt;
        // Beeps during the last 10 seconds, every half second, rising in pitch: at t = 600 the
        // pitch would be 2.0.
        if (t > 400 && t % 10 == 0) {
            Cmd.run(level, "playsound minecraft:block.note_block.bit hostile @a %.1f %.1f %.1f 3 %.2f", x, y, z, 1.0 + (t - 400) / 200.0);
        }
        // Ends exactly at t == 600, so clearedAt must stay fixed after it is set.
        if (t == 600) { // 30 seconds to loot
            FxNet.send(level, "burst", x, y + 1.0, z, 200, "5,0.4,1,0.5,40");
            FxNet.send(level, "ring", x, y, z, 200, "14,24,0.4,0.9,0.5");
            Cmd.run(level, "playsound chaos_mod:plasma_blast hostile @a %.1f %.1f %.1f 6 0.7", x, y, z);
            Cmd.run(level, "particle minecraft:explosion_emitter %.2f %.2f %.2f 0 0 0 0 1 force", x, y + 1.0, z);
            return false; // site ends; the model and any guards are removed
        }
        return true;
    }

    public static void resetSession() {
        // Does not remove models or guards already in the world.
        SITES.clear();
    }
}
