package com.telrelin.alien;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.FxNet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * An orbital strike on a ground point. After a warning countdown a black hole opens
 * above the target and pulls entities and surface blocks toward it. It then collapses
 * into a beam that obliterates everything near its axis and drills a shaft down to
 * the bottom of the world, ending in a final explosion.
 */
public final class OrbitalStrike {

    /** Warning countdown before the black hole opens (ticks). */
    public static final int LOCK = 60;
    /** How long the black hole pulls before the beam fires (ticks). */
    public static final int HOLE = 130;
    /** Duration of the beam phase (ticks). */
    public static final int BEAM = 70;
    /** Radius of the drilled shaft (blocks). */
    private static final int SHAFT = 5;

    private final ServerLevel level;
    private final double x, gy, z, topY;
    private final int minY;
    /**
     * Starting at -1 makes the first tick() bring age to 0, so the countdown branch runs exactly
     * once on the first call.
     */
    private int age = -1;
    private int drilled;
    private BeamColumn column;

    public OrbitalStrike(ServerLevel level, double x, double z, double topY) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.gy = FxNet.groundY(level, x, z);
        // The beam reaches at least 30 blocks above the ground.
        this.topY = Math.max(topY, gy + 30);
        this.minY = level.getMinY();
        // Starts one block above the ground block, so the first drill pass begins at floor(gy)
        // itself.
        this.drilled = (int) Math.floor(gy) + 1;
    }

    /** @return true once the strike is over. */
    public boolean tick() {
        age++;
        double hy = gy + 14; // aerial singularity centre

        // ── Start of the countdown: target marker, alarm sound and warning titles ──
        if (age == 0) {
            FxNet.send(level, "target", x, gy, z, 200, String.valueOf(LOCK));
            Cmd.run(level, "playsound minecraft:block.beacon.activate hostile @a %.1f %.1f %.1f 4 0.6", x, gy, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..60] times 2 40 10", x, gy, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..60] subtitle "
                    + "{\"text\":\"Get out of the red circle!\",\"color\":\"yellow\"}", x, gy, z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..60] title "
                    + "{\"text\":\"ORBITAL STRIKE\",\"color\":\"red\",\"bold\":true}", x, gy, z);
        }
        // A rising warning beep every half second during the countdown.
        if (age > 0 && age < LOCK && age % 10 == 0) {
            // The pitch rises with age, from 1.3 at tick 10 to 1.7 at tick 50.
            Cmd.run(level, "playsound minecraft:block.note_block.bit hostile @a %.1f %.1f %.1f 3 %.2f",
                    x, gy, z, 1.2 + age / 100.0);
        }

        // ── The black hole opens above the target ──
        if (age == LOCK) {
            FxNet.send(level, "blackhole", x, hy, z, 300, String.valueOf(HOLE));
            Cmd.run(level, "playsound chaos_mod:black_hole hostile @a %.1f %.1f %.1f 8 1", x, hy, z);
        }
        // While open, the hole drags nearby entities toward it and rips up blocks;
        // the pull grows with the hole's size.
        if (age > LOCK && age < LOCK + HOLE) {
            blackHolePull(hy, age - LOCK);
        }

        // The beam entity is summoned (hidden) under the hole, then erupts.
        if (age == LOCK + HOLE - 2) {
            // Created two ticks before it fires. fire(), pulse(), fade() and remove() all
            // dereference column, so this tick must stay before LOCK + HOLE.
            column = new BeamColumn(level, x, minY - 4, topY, z);
        }
        if (age == LOCK + HOLE) {
            // The black hole collapses and lets go of what it has sucked up.
            BlockSucker.dropAll(new net.minecraft.world.phys.Vec3(x, hy, z));

            column.fire();
            FxNet.send(level, "beam", x, gy, z, 400, BEAM + ",7," + FxNet.f(topY) + "," + (minY - 4));
            Cmd.run(level, "playsound chaos_mod:orbital_beam hostile @a %.1f %.1f %.1f 12 1", x, gy, z);
            FxNet.flash(level, x, gy, z, 220, 0.55);
            FxNet.shake(level, x, gy, z, 160, 0.8);
        }
        // The beam burns and drills for its duration.
        if (age > LOCK + HOLE && age < LOCK + HOLE + BEAM) {
            beamTick(age - LOCK - HOLE);
        }

        // Fade the column out, then remove it at the end.
        if (age == LOCK + HOLE + BEAM - 10) {
            column.fade();
        }
        if (age == LOCK + HOLE + BEAM) {
            column.remove();
            // Final blast and smoke ring.
            level.explode(null, x, gy + 1, z, 9.0f, Level.ExplosionInteraction.TNT);
            // NONE adds knockback and visuals without breaking more blocks, since the 9.0 TNT
            // blast already does the block damage.
            level.explode(null, x, gy + 2, z, 20.0f, Level.ExplosionInteraction.NONE);
            FxNet.vaporizeDrops(level, x, gy, z, 40);
            FxNet.send(level, "ring", x, gy, z, 300, "45,55,0.72,0.7,0.66");
            FxNet.shake(level, x, gy, z, 160, 1.0);
            Cmd.run(level, "playsound minecraft:entity.generic.explode hostile @a %.1f %.1f %.1f 10 0.5", x, gy, z);
        }
        // The strike finishes 5 ticks after the final blast, at age 265 (60 + 130 + 70 + 5).
        return age >= LOCK + HOLE + BEAM + 5;
    }

    /**
     * Pulls nearby entities into the singularity while it hangs over the target,
     * ramping from a soft drift to a strong vacuum as the hole grows, and rips
     * blocks free to be sucked in too. The client renders the hole's visuals
     * around this same point ({@code gy + 14}).
     */
    private void blackHolePull(double hy, int t) {
        net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(x, hy, z);
        double grow = Math.min(1.0, t / 20.0);                // pull ramps up over the first second
        double reach = 60;                                    // pull range
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                x - reach, hy - 40, z - reach, x + reach, hy + 40, z + reach);
        for (net.minecraft.world.entity.Entity e : level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                box, en -> Singularity.canAffect(en) && !(en instanceof ServerPlayer)
                        && !Singularity.falling(en))) {
            net.minecraft.world.phys.Vec3 d = c.subtract(e.position());
            double dist = d.length();
            // The query box is a 120×80×120 block region, so this trims it to a true sphere of
            // radius 60.
            if (dist > reach) continue;
            // Within the swallow radius → consumed into the hole.
            if (dist < (0.5 + 3.3 * grow)) {
                Singularity.fallIn(level, e, c);
                continue;
            }
            // With grow = 1 at distance 10, pull is 0.05 + 1.8 / 13 ≈ 0.19 blocks per tick along
            // the unit direction (d / dist), so closer entities are pulled harder.
            double pull = (0.05 + 1.8 / (dist + 3.0)) * grow;
            net.minecraft.world.phys.Vec3 v = e.getDeltaMovement().scale(0.9)
                    .add(d.scale(pull / dist));
            // The extra lift on grounded entities breaks ground contact, which would otherwise
            // cancel the horizontal pull.
            if (dist < 30) v = v.add(0, 0.085 + (e.onGround() ? 0.4 : 0), 0); // unstick from ground
            // Caps speed at 1.8 blocks per tick so entities near the core don't overshoot through
            // it.
            if (v.length() > 1.8) v = v.scale(1.8 / v.length());
            e.setDeltaMovement(v);
            Singularity.markPulled(e);
            e.needsSync = true;
        }
        // Damage around the hole.
        BlackHoleDamage.apply(level, c, 0.5 + 3.3 * grow, 16.0, 7.0f, t);

        // A few random blocks across the hole's disc are ripped loose each tick.
        net.minecraft.util.RandomSource random = level.getRandom();
        for (int i = 0; i < 3; i++) {
            double ra = random.nextDouble() * Math.PI * 2;
            // The square root spreads picks evenly over the disc's area rather than bunching them
            // at the centre. The disc radius grows to 16 with the hole.
            double rr = Math.sqrt(random.nextDouble()) * 16.0 * grow;
            double bx = x + Math.cos(ra) * rr, bz = z + Math.sin(ra) * rr;
            // The surface block, or up to three below it near the centre.
            int top = FxNet.groundY(level, bx, bz) - 1;
            net.minecraft.core.BlockPos cap = net.minecraft.core.BlockPos.containing(bx,
                    top - (rr < 6 ? random.nextInt(4) : 0), bz);
            if (FxNet.breakable(level, cap, 5.0F)) BlockSucker.rip(level, cap, c, 2.2);
        }
    }

    private void beamTick(int t) {
        // Animate the beam column.
        column.pulse(t);

        // Obliterate every living thing within 7 blocks of the beam axis, over its whole height.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                x - 8, minY - 10, z - 8, x + 8, topY, z + 8);
        for (net.minecraft.world.entity.LivingEntity e
                : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                box, net.minecraft.world.entity.LivingEntity::isAlive)) {
            double dx = e.getX() - x, dz = e.getZ() - z;
            // The box is square, so this keeps only entities within a 7-block horizontal radius of
            // the axis, at any height.
            if (dx * dx + dz * dz < 7 * 7) FxNet.obliterate(level, e);
        }

        if (t % 4 == 0) {
            Cmd.run(level, "particle minecraft:lava %.1f %.1f %.1f 4 0.5 4 0 12 force", x, gy + 1, z);
        }

        // Drill the shaft progressively down to the bottom of the world.
        int target = (int) Math.max(minY,
                Math.floor(gy) - (gy - minY + 2) * Math.min(1.0, t / 35.0));
        net.minecraft.world.level.block.state.BlockState air = Blocks.AIR.defaultBlockState();
        // Only rows between the previous depth and the new target are cleared, so each layer is
        // processed once. This relies on drilled never increasing.
        for (int y = Math.min(drilled - 1, (int) Math.floor(topY)); y >= target; y--) {
            // Bedrock included: every non-air block in the shaft is cleared.
            for (int xx = -SHAFT; xx <= SHAFT; xx++) for (int zz = -SHAFT; zz <= SHAFT; zz++) {
                // 26 is 5² + 1, so offsets like (5, 1) are included and the disc edge is rounder
                // than a strict radius of 5.
                if (xx * xx + zz * zz <= 26) {
                    net.minecraft.core.BlockPos pp = net.minecraft.core.BlockPos.containing(x + xx, y, z + zz);
                    // Flag 2 sends the change to clients without neighbour updates, which keeps
                    // clearing this many blocks cheaper.
                    if (!level.getBlockState(pp).isAir()) level.setBlock(pp, air, Block.UPDATE_CLIENTS);
                }
            }
        }
        // Math.min keeps drilled monotonic even if a later target were higher.
        drilled = Math.min(drilled, target);
        // Turn random blocks around the shaft wall into magma.
        if (t % 3 == 0) {
            net.minecraft.util.RandomSource r = level.getRandom();
            for (int i = 0; i < 12; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                // The magma depth lies between the ground and the current shaft bottom.
                // Math.max(1, …) keeps nextInt's bound positive before any drilling has happened.
                int yy = (int) Math.floor(gy) - r.nextInt(Math.max(1, (int) (gy - drilled) + 1));
                net.minecraft.core.BlockPos pp = net.minecraft.core.BlockPos.containing(
                        x + Math.cos(a) * (SHAFT + 1.2), yy, z + Math.sin(a) * (SHAFT + 1.2));
                if (FxNet.breakable(level, pp, 50.0F) && !level.getBlockState(pp).isAir())
                    level.setBlock(pp, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

}
