package com.telrelin.alien;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Alien planet-buster — the MEGA BLACK HOLE. A 60-second hole hanging 90 blocks
 * above the ground with a 4500-block pull radius: non-player entities are dragged
 * in and swirled around, those reaching the core fall in. Reaches full strength
 * by ~12 s. While it lives it also rips blocks out of the ground around it.
 * After a minute it collapses: the sucked blocks are dropped, and an explosion
 * with a flash and shake ends it.
 *
 * Damage: BlackHoleDamage. Debris: BlockSucker. Pulls reuse Singularity.
 */
public final class MegaBlackHole {
    /**
     * All times are in 50 ms steps: LIFE is 60 s and GROW is 12 s.
     */
    public static final int LIFE = 1200;
    public static final int GROW = 240;
    public static final double RANGE = 4500;

    private static final List<MegaBlackHole> ACTIVE = new ArrayList<>();

    private final ServerLevel level;
    private final double x, y, z;
    private final double gy;

    private int age = 0;
    /**
     * Counts step() calls, while age counts wall-clock time; the first call makes it 0 and sends
     * the spawn effects.
     */
    private int ticks = -1;
    private final long start = System.nanoTime();

    private MegaBlackHole(ServerLevel level, double x, double z) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.gy = FxNet.groundY(level, x, z);
        this.y = gy + 90;
    }

    public static void spawn(ServerLevel level, double x, double z) {
        ACTIVE.add(new MegaBlackHole(level, x, z));
    }

    public static void tick() {
        Iterator<MegaBlackHole> it = ACTIVE.iterator();
        while (it.hasNext()) if (it.next().step()) it.remove();
    }

    /** 0..1 smoothstep spool-up to full strength. */
    private double grow() {
        double k = Math.min(1.0, age / (double) GROW);
        return k * k * (3 - 2 * k);
    }

    /** Core radius: grows from 3 to 12 with the spool-up, scaled by 2.25. */
    private double coreR() {
        return (3 + 9 * grow()) * 2.25;
    }

    private boolean step() {
        ticks++;
        int prevAge = age;
        // age follows wall-clock time in 50 ms steps
        age = (int) ((System.nanoTime() - start) / 50_000_000L);
        Vec3 c = new Vec3(x, y, z);

        if (ticks == 0) {
            FxNet.send(level, "megahole", x, y, z, 4600, String.valueOf(LIFE));
            Cmd.run(level, "playsound chaos_mod:black_hole master @a %.1f %.1f %.1f 40 0.5", x, y, z);
            Cmd.run(level, "playsound minecraft:entity.warden.sonic_boom master @a %.1f %.1f %.1f 30 0.5", x, y, z);
            Cmd.run(level, "playsound minecraft:block.end_portal.spawn master @a %.1f %.1f %.1f 20 0.5", x, y, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..4600] times 10 70 20", x, y, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..4600] subtitle {\"text\":\"Its gravity reaches 4500 blocks. RUN.\",\"color\":\"gray\"}", x, y, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..4600] title {\"text\":\"MEGA BLACK HOLE\",\"color\":\"dark_purple\",\"bold\":true}", x, y, z);
        }
        // The ambient sound repeats every 60 age steps (3 s) and stops in the last 2 s.
        if (age / 60 != prevAge / 60 && age < LIFE - 40) {
            Cmd.run(level, "playsound chaos_mod:black_hole master @a %.1f %.1f %.1f 25 %.2f",
                    x, y, z, 0.45 + 0.1 * level.getRandom().nextDouble());
        }

        if (age < LIFE) {
            ripGround();
            // The entity pull runs every fourth call, since it scans every entity in the level.
            if (ticks % 4 == 0) pullEntities(c);
            // Core radius and an outer radius of 2.6x the core.
            BlackHoleDamage.apply(level, c, coreR(), coreR() * 2.6, 12.0f, ticks);
            return false;
        }

        // ---- COLLAPSE.
        BlockSucker.dropAll(c);
        FxNet.send(level, "ring", x, gy + 1, z, 600, "160,70,0.8,0.6,1");
        FxNet.send(level, "burst", x, y, z, 600, "30,0.85,0.7,1,60");
        FxNet.flash(level, x, y, z, 600, 1.0);
        FxNet.shake(level, x, y, z, 400, 1.2);
        level.explode(null, x, y, z, 10, Level.ExplosionInteraction.TNT);
        FxNet.vaporizeDrops(level, x, y, z, 40);
        Cmd.run(level, "playsound minecraft:entity.generic.explode master @a %.1f %.1f %.1f 40 0.4", x, y, z);
        Cmd.run(level, "playsound minecraft:entity.wither.death master @a %.1f %.1f %.1f 40 0.5", x, y, z);
        return true;
    }

    /* ================= ground phenomenon ================= */

    /** Rips random ground blocks within a radius that widens as the hole grows
     *  and hands them to BlockSucker. */
    private void ripGround() {
        RandomSource r = level.getRandom();
        double g = grow();
        double R = 12 + 118 * g; // tight core at first, wide dish when fully grown
        // Throttle while many blocks are already flying.
        int tries = BlockSucker.flying() >= BlockSucker.MAX_FLYING
                ? (ticks % 2 == 0 ? 1 : 0)
                : 2 + (int) (5 * g);
        for (int i = 0; i < tries; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Taking the square root of the random number spreads the points evenly over the disc,
            // not bunched at the centre.
            double rr = Math.sqrt(r.nextDouble()) * R;
            double bx = x + Math.cos(a) * rr;
            double bz = z + Math.sin(a) * rr;
            BlockPos top = BlockPos.containing(bx, 0, bz);
            // Unloaded columns are skipped, so picking a spot never loads a chunk.
            if (!level.isLoaded(top)) continue;
            int ty = FxNet.groundY(level, bx, bz) - 1;
            // Deeper digs near the centre, surface only at the edge.
            int depth = rr < R * 0.3 ? r.nextInt(6) : rr < R * 0.6 ? r.nextInt(3) : 0;
            BlockPos pos = new BlockPos(top.getX(), ty - depth, top.getZ());
            // The bottom two layers of the world are never ripped.
            if (pos.getY() <= level.getMinY() + 1) continue;
            // Ground above the hole's height is left alone.
            if (pos.getY() > y) continue;
            BlockSucker.rip(level, pos, new Vec3(x, y, z), coreR());
        }
    }

    /* ================= entity pull ================= */

    private void pullEntities(Vec3 c) {
        double g = grow();
        double core = coreR();
        // Pull toward the centre plus a sideways swirl; entities inside the core fall in.
        List<Entity> all = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            // Players and entities already falling in are never pulled here.
            if (Singularity.canAffect(e) && !(e instanceof ServerPlayer)
                    && !Singularity.falling(e)) all.add(e);
        }
        for (Entity e : all) {
            Vec3 d = c.subtract(e.position());
            double dist = d.length();
            if (dist > RANGE) continue;
            if (dist < core) { Singularity.fallIn(level, e, c); continue; }
            // The pull is stronger close in: at 80 blocks at full strength it is (0.012 + 0.1) * 2
            // = 0.224 per pull step.
            double pull = (0.012 + 10.0 / (dist + 20)) * g * 2.0;
            // dist is at least core here, and core is never under 6.75, so this never divides by
            // zero.
            Vec3 dir = d.scale(1.0 / dist);
            Vec3 swirl = new Vec3(-dir.z, 0, dir.x).scale(pull * 0.4);
            // The old speed is damped by 0.92 each time, so the swirl settles into a spiral and
            // does not keep speeding up.
            Vec3 v = e.getDeltaMovement().scale(0.92).add(dir.scale(pull)).add(swirl);
            // The lift radius grows from 40 to 220 blocks, and entities on the ground get an extra
            // 0.4 kick upward.
            if (dist < 40 + 180 * g) v = v.add(0, 0.32 + (e.onGround() ? 0.4 : 0), 0); // lift
            double sp = v.length();
            // Speed is capped at 2.6 blocks per tick.
            if (sp > 2.6) v = v.scale(2.6 / sp);
            e.setDeltaMovement(v);
            Singularity.markPulled(e);
            e.needsSync = true;
        }
    }

    /** Wipe all active black holes. */
    public static void resetSession() { ACTIVE.clear(); }
}
