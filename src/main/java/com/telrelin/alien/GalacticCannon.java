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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Alien warship artifact — the GALACTIC CANNON. A cutscene locks a red target on
 * a position with a countdown; then a huge beam drills a shaft down to the bottom
 * of the world, carves a crater around it and sends out a shockwave that hurls
 * and hurts everything in a wide radius. This class runs the server timeline;
 * the visuals are sent to clients through FxNet.
 */
public final class GalacticCannon {
    /** Cutscene: target lock + charge + fire. */
    public static final int CUTSCENE = 270;
    /** Countdown window the player must survive (matches the "IMPACT IN N" text). */
    public static final int LOCK = 390;
    /** Beam hold after impact. */
    public static final int AFTER = 260;

    /** Red-circle radius; everything inside is obliterated at impact. */
    public static final int CORE = 80;
    /** Radius of the shaft drilled down to the bottom of the world. */
    public static final int SHAFT = 24;
    /** Hurl radius — EVERYTHING in here is thrown. */
    public static final int SHOCK = 900;

    /**
     * Shots run side by side; each one leaves the list once step() returns true, AFTER ticks after
     * impact.
     */
    private static final List<GalacticCannon> ACTIVE = new ArrayList<>();

    private final ServerLevel level;
    private final double x, z, gy;
    private final int minY;
    /**
     * Starts at -1 so the first step() brings it to 0, which fires the cutscene setup.
     */
    private int age = -1;

    /** Next layer to destroy; the column digs down from the surface. */
    private int drilled;

    private BeamColumn column;

    private final List<LivingEntity> shockList = new ArrayList<>();
    private final List<Double> shockDist = new ArrayList<>();

    private GalacticCannon(ServerLevel level, double x, double z) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.gy = FxNet.groundY(level, x, z);
        this.minY = level.getMinY();
        // One block above the ground so the drill's first pass, from drilled - 1, also clears the
        // ground block itself.
        this.drilled = (int) Math.floor(gy) + 1;
    }

    /* ======================= entry ======================= */

    public static void fireAt(ServerLevel level, ServerPlayer target) {
        ACTIVE.add(new GalacticCannon(level, target.getX(), target.getZ()));
    }

    /** Fires at a fixed spot. */
    public static void fireAtPos(ServerLevel level, double x, double z) {
        ACTIVE.add(new GalacticCannon(level, x, z));
    }

    /**
     * Call once per server tick; every timeline below counts in ticks, with 20 ticks to a second.
     */
    public static void tick() {
        Iterator<GalacticCannon> it = ACTIVE.iterator();
        while (it.hasNext()) if (it.next().step()) it.remove();
    }

    private List<ServerPlayer> viewers(double range) {
        return FxNet.nearby(level, x, gy, z, range);
    }

    /* ======================= timeline ======================= */

    private boolean step() {
        age++;

        // ---- Cutscene: target lock, charge and fire sounds for nearby players.
        if (age == 0) {
            for (ServerPlayer p : viewers(1200)) {
                FxNet.sendTo(p, "cannon", x, gy, z, String.valueOf(CUTSCENE));
                // Resistance lasts CUTSCENE / 20 + 1 seconds: 270 / 20 = 13, plus 1 = 14 s, so it
                // outlasts the 13.5 s cutscene.
                Cmd.run(level, "effect give %s minecraft:resistance %d 255 true", p.getUUID(), CUTSCENE / 20 + 1);
            }
        }
        if (age == 128) {
            for (ServerPlayer p : viewers(1200)) {
                Cmd.run(level, "playsound chaos_mod:cannon_charge master %s %.1f %.1f %.1f 1 1",
                        p.getUUID(), p.getX(), p.getY(), p.getZ());
            }
        }
        if (age == 186) {
            for (ServerPlayer p : viewers(1200)) {
                Cmd.run(level, "playsound chaos_mod:cannon_fire master %s %.1f %.1f %.1f 1 0.8",
                        p.getUUID(), p.getX(), p.getY(), p.getZ());
            }
        }

        // ---- Server-side countdown.
        if (age == CUTSCENE) {
            FxNet.send(level, "bigtarget", x, gy, z, 1200, LOCK + "," + CORE);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..400] times 5 70 15", x, gy, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..400] subtitle {\"text\":\"Get out of the red circle! You have %d seconds!\",\"color\":\"yellow\"}", x, gy, z, LOCK / 20);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..400] title {\"text\":\"GALACTIC CANNON LOCKED ON\",\"color\":\"dark_red\",\"bold\":true}", x, gy, z);
        }
        if (age > CUTSCENE && age < CUTSCENE + LOCK) {
            // Ticks until impact; impact lands at age CUTSCENE + LOCK = 660.
            int left = CUTSCENE + LOCK - age;
            // left runs from 389 down to 1, so the text reads 19 down to 1 and "IMPACT IN 0" is
            // never shown.
            if (left % 20 == 0) { // once a second
                Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..400] actionbar {\"text\":\"IMPACT IN %d\",\"color\":\"%s\",\"bold\":true}",
                        x, gy, z, left / 20, left <= 100 ? "red" : "gold");
                Cmd.run(level, "playsound minecraft:block.note_block.bit master @a %.1f %.1f %.1f 30 %.2f",
                        x, gy, z, left <= 100 ? 1.6 : 1.0);
            }
            if (left == 60) {
                Cmd.run(level, "playsound chaos_mod:cannon_charge master @a %.1f %.1f %.1f 40 1.3", x, gy + 40, z);
            }
        }

        // ---- The shot.
        int t = age - CUTSCENE - LOCK;
        // The column must exist before t == 0, because fire() and pulse() are called on it without
        // a null check.
        if (t == -2) { // the beam column is built just before impact
            // The column runs from 4 blocks below the world bottom to whichever is higher, 260
            // above the ground or 40 above the world top.
            column = new BeamColumn(level, x, minY - 4, Math.max(gy + 260, level.getMaxY() + 40), z, 10.0);
        }
        if (t == 0) {
            column.fire();
            FxNet.send(level, "megabeam", x, gy, z, 2000, AFTER + "," + SHOCK + "," + (minY - 4));
            FxNet.flash(level, x, gy, z, 1170.0, 1.0);
            FxNet.shake(level, x, gy, z, SHOCK * 1.5, 1.4);
            Cmd.run(level, "playsound chaos_mod:cannon_fire master @a %.1f %.1f %.1f 60 0.7", x, gy, z);
            Cmd.run(level, "playsound chaos_mod:nuke_blast master @a %.1f %.1f %.1f 60 0.6", x, gy, z);
            // This fills shockList, so it must run before the first shockwave() at t == 1.
            impactDamage();
        }
        if (t > 0 && t < AFTER) {
            column.pulse(t);
            // The drill keeps going until t = 69, but its depth stops growing at t = 60.
            if (t < 70) drill(t);
            // Ticks 1 to 40 carve rings 0 to 39, so the ring right at the shaft edge is carved too.
            if (t <= 40) crater(t - 1);
            shockwave(t);
            if (t % 3 == 0) burnInside(t);
        }
        // anything still inside the beam is obliterated
        if (t > 0 && t < 90 && t % 4 == 0) {
            AABB beam = new AABB(x - SHAFT - 6, level.getMinY() - 10, z - SHAFT - 6,
                    x + SHAFT + 6, level.getMaxY() + 50, z + SHAFT + 6);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, beam, LivingEntity::isAlive)) {
                // Only the horizontal distance counts, so height inside the box makes no
                // difference.
                if (Math.hypot(e.getX() - x, e.getZ() - z) < SHAFT + 6) FxNet.obliterate(level, e);
            }
        }
        if (t == 90) column.fade();
        if (t == 101) column.remove();

        // A true result removes this shot from ACTIVE.
        return t >= AFTER;
    }

    /** At impact: obliterate everything inside the red circle, queue everything near for the shockwave. */
    private void impactDamage() {
        // The box is square and covers the full height; the round test is done with d below.
        AABB box = new AABB(x - SHOCK, minY - 10, z - SHOCK, x + SHOCK, level.getMaxY() + 50, z + SHOCK);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double d = Math.hypot(e.getX() - x, e.getZ() - z);
            // The distance is horizontal only; an entity at exactly CORE goes to the shockwave
            // list.
            if (d < CORE) {
                FxNet.obliterate(level, e);
            } else if (d < SHOCK) {
                // The two lists stay index-aligned, so the entity and its distance must always be
                // added and removed together.
                shockList.add(e);
                shockDist.add(d);
            }
        }
    }

    /* ======================= shockwave ======================= */

    /** Expanding ring wall: entities are hurt and thrown, players also blinded. */
    private void shockwave(int t) {
        // The wave front starts at CORE and moves 4 blocks a tick; by t = 205 it reaches 900, so
        // the whole list is used up before AFTER.
        double r = CORE + t * 4.0;
        // Walking backwards keeps the indexes still to be visited valid while removing.
        for (int i = shockList.size() - 1; i >= 0; i--) {
            if (shockDist.get(i) > r) continue;
            LivingEntity e = shockList.remove(i);
            double d = shockDist.remove(i);
            // Dead entities are still taken off the lists, so they are never looked at again.
            if (!e.isAlive()) continue;
            // k is 1 at the centre and 0 at the SHOCK edge; at d = 450, k = 0.5, which gives 11
            // damage, 1.9 outward speed and 0.9 upward.
            double k = 1.0 - d / SHOCK;
            // An entity at exactly x,z gives a zero vector, normalize() returns zero, and it is
            // thrown straight up only.
            Vec3 out = new Vec3(e.getX() - x, 0, e.getZ() - z).normalize()
                    .scale(0.8 + 2.2 * k)
                    .add(0, 0.5 + 0.8 * k, 0);
            FxNet.hurt(level, e, (float) (4.0 + 14.0 * k));
            if (e instanceof ServerPlayer p) {
                // Players are pushed through FxNet instead of setDeltaMovement.
                FxNet.push(p, out);
                FxNet.sendTo(p, "shake", p.getX(), p.getY(), p.getZ(), String.valueOf(0.4 + 0.8 * k));
                Cmd.run(level, "effect give %s minecraft:blindness 2 0 true", p.getUUID());
            } else {
                e.setDeltaMovement(e.getDeltaMovement().add(out));
                e.needsSync = true;
            }
        }
    }

    /* ======================= terrain ======================= */

    /** The shaft digs straight down to the bottom of the world over the first 3 s. */
    private void drill(int t) {
        // Depth grows linearly to the world bottom by t = 60; the +2 lets the depth reach minY
        // before t = 60, and max keeps it from going lower.
        int target = (int) Math.max(minY,
                Math.floor(gy) - (gy - minY + 2) * Math.min(1.0, t / 60.0));
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only layers below the last drilled layer are cleared, so each block is visited once over
        // all ticks.
        for (int y = drilled - 1; y >= target; y--) {
            for (int dx = -SHAFT; dx <= SHAFT; dx++) {
                for (int dz = -SHAFT; dz <= SHAFT; dz++) {
                    if (dx * dx + dz * dz > SHAFT * SHAFT) continue;
                    pos.set((int) Math.floor(x) + dx, y, (int) Math.floor(z) + dz);
                    // Flags 18 are 2 | 16: clients are told of the change, but neighbours get no
                    // shape updates.
                    if (!level.getBlockState(pos).isAir()) level.setBlock(pos, air, 18);
                }
            }
        }
        // drilled only moves down.
        drilled = Math.min(drilled, target);
    }

    /** The crater bowl around the shaft, widened ring by ring over the first 2 s.
     *  Unbreakable blocks are skipped; the bowl floor gets scattered lava and magma. */
    private void crater(int t) {
        RandomSource r = level.getRandom();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int R = 52;
        final double SHAFT_EDGE = SHAFT;
        // Inner and outer radius of this tick's ring: at t = 0 it is 24 to 24.7, and at t = 39 it
        // is 51.3 to 52.
        double r0 = SHAFT_EDGE + (R - SHAFT_EDGE) * (t / 40.0);
        double r1 = SHAFT_EDGE + (R - SHAFT_EDGE) * ((t + 1) / 40.0);
        int ri = (int) Math.ceil(r1);
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < r0 || d >= r1) continue; // only this tick's ring
                double f = (d - SHAFT_EDGE) / (R - SHAFT_EDGE); // 0 core .. 1 rim
                // The bowl is parabolic: 22 deep at the shaft edge and 0 at the rim R.
                int depth = (int) (22 * (1 - f * f));
                // Clear above + down to the bowl floor.
                int top = (int) Math.floor(gy) + 12;
                for (int y = top; y >= (int) Math.floor(gy) - depth; y--) {
                    pos.set((int) Math.floor(x) + dx, y, (int) Math.floor(z) + dz);
                    BlockState s = level.getBlockState(pos);
                    // Blocks with a negative destroy speed are unbreakable and are kept.
                    if (!s.isAir() && s.getDestroySpeed(level, pos) >= 0) level.setBlock(pos, air, 18);
                }
                // Lava and magma scattered on the bowl floor.
                if (r.nextInt(5) == 0) {
                    // The block just under the bowl floor; it is only replaced if it is solid.
                    pos.set((int) Math.floor(x) + dx, (int) Math.floor(gy) - depth - 1, (int) Math.floor(z) + dz);
                    if (!level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, r.nextInt(4) == 0 ? Blocks.LAVA.defaultBlockState()
                                : Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** Lights random fires on the ground in a ring just outside the crater. */
    private void burnInside(int t) {
        RandomSource r = level.getRandom();
        for (int i = 0; i < 20; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Fires land between 52, the crater rim, and 120 blocks out.
            double rr = 52 + r.nextDouble() * 68;
            double px = x + Math.cos(a) * rr;
            double pz = z + Math.sin(a) * rr;
            int y = FxNet.groundY(level, px, pz);
            BlockPos pos = BlockPos.containing(px, y, pz);
            // A fire is only placed on an air block that has a solid block beneath it.
            if (level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir()) {
                level.setBlock(pos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** Wipe all in-flight cannon shots. */
    public static void resetSession() { ACTIVE.clear(); }
}
