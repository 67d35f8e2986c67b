/*
 * Keeps client-side tornado instances keyed by server id, fed by update and advanced by tick. An
 * update moves an instance's target. On first sight of a live id it also creates the instance and
 * registers several hundred puffs, whose callbacks read the instance's eased position, age and
 * ending counter. tick eases each position toward its target, starts dispersal when the instance
 * is reported dead or goes silent, drops finished instances and pushes the local player around
 * live funnels.
 */
package com.telrelin.client.fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Tornado event (CLIENT). The server streams position+alive updates and the visuals are
 * smoothed locally.
 *
 * The funnel is a swirling vortex of puffs around a wobbling axis, with a ground debris ring,
 * a cloud deck on top and flying debris. Players near the funnel are pulled around it and lifted.
 */
public final class Tornado {
    private Tornado() {}

    /**
     * Funnel height in blocks; the pull's height range, the puff height scale and the cloud deck
     * altitude all derive from it.
     */
    static final double HF = 72.0;

    static final class Instance {
        final int id;
        /**
         * The t-prefixed fields hold the latest server target; x, y and z are the eased position
         * that the visuals and pull use.
         */
        double tx, ty, tz, x, y, z;
        int age = 0;
        /**
         * -1 while live; once set to 0 it counts dispersal ticks, with visuals fully faded by 60
         * and the instance dropped after 70.
         */
        int ending = -1;
        int sinceUpdate = 0;
        boolean removed = false;

        Instance(int id, double x, double y, double z) {
            this.id = id;
            this.tx = this.x = x;
            this.ty = this.y = y;
            this.tz = this.z = z;
        }
    }

    private static final Map<Integer, Instance> ACTIVE = new HashMap<>();

    /**
     * Funnel radius at height fraction f (0 at ground, 1 at top): 4.5 at the base, about
     * 6.7 at mid-height (f=0.5), 22 at the top, flaring sharply near the
     * cloud deck.
     */
    static double radius(double f) {
        return 4.5 + 3.5 * f + 14.0 * Math.pow(f, 5);
    }

    /**
     * Horizontal offset {x, z} of the funnel centre at height fraction f; both terms scale with f,
     * so the base stays on the tracked position while the top sways up to 7 blocks in x and 5 in
     * z.
     */
    static double[] axis(int t, double f) {
        return new double[] {Math.sin(t * 0.013 + f * 2.1) * f * 7.0, Math.cos(t * 0.011 + f * 1.7) * f * 5.0};
    }

    /** Server-driven update: target position + liveness. Creates the instance on first sight. */
    public static void update(int id, double x, double y, double z, boolean alive) {
        Instance in = ACTIVE.get(id);
        if (in == null) {
            // A dead flag for an unknown id, or effects not ready, creates nothing; a later live
            // update for that id retries.
            if (!alive || !Fx.ready()) return;
            in = new Instance(id, x, y, z);
            ACTIVE.put(id, in);
            // Seeding from the id gives the same puff layout for the same id.
            spawn(in, new Random(id * 7919L));
        }
        in.tx = x;
        in.ty = y;
        in.tz = z;
        in.sinceUpdate = 0;

        // Only the first dead flag starts dispersal, so repeats don't restart it; a later alive
        // update does not cancel it.
        if (!alive && in.ending < 0) in.ending = 0;
    }

    public static void tick(LocalPlayer player) {
        Iterator<Instance> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Instance in = it.next();
            in.age++;
            in.sinceUpdate++;
            // Closes 12% of the remaining gap per tick: a 10-block jump shrinks to 8.8, then about
            // 7.7.
            in.x += (in.tx - in.x) * 0.12;
            in.y += (in.ty - in.y) * 0.12;
            in.z += (in.tz - in.z) * 0.12;

            // After more than 80 ticks without an update the funnel dissolves as if reported dead.
            if (in.sinceUpdate > 80 && in.ending < 0) in.ending = 0;

            if (in.ending >= 0) {
                in.ending++;
                if (in.ending > 70) {
                    in.removed = true;
                    it.remove();
                    continue;
                }
            }

            // No pull while the funnel is dispersing.
            if (player != null && in.ending < 0) pull(in, player);
        }
    }

    /** Adds a swirling inward pull near the funnel, with lift close to its wall. */
    private static void pull(Instance in, LocalPlayer p) {
        double h = p.getY() - in.y;
        // Only players from 3 blocks below the base up to the funnel top are affected.
        if (h < -3 || h > HF) return;
        double f = Math.max(0, h / HF);
        double[] ax = axis(in.age, f);
        double dx = p.getX() - (in.x + ax[0]), dz = p.getZ() - (in.z + ax[1]);
        double d = Math.sqrt(dx * dx + dz * dz), r = radius(f), band = 9;
        // Beyond 9 blocks outside the wall nothing happens; the 0.01 floor avoids dividing by zero
        // when normalising on the axis.
        if (d > r + band || d < 0.01) return;
        // reach is 1 inside the wall and falls linearly to 0 at r + 9; at ground r = 4.5, so d = 9
        // gives reach 0.5, a = 0.11, u = 0.035.
        double reach = 1.0 - Math.max(0, (d - r) / band);
        double nx = dx / d, nz = dz / d;
        double a = 0.22 * reach, u = 0.070 * reach;
        double lift = d < r + 2.5 ? (h < 28.0 ? 0.16 : 0.02) : 0.0;
        // (-nz, nx) is tangent to the circle, so a drives the swirl, while -n times u pulls
        // inward; lift applies only within 2.5 blocks of the wall and is strong in the lower 28
        // blocks.
        ClientEffects.addVelocity(p, new Vec3(-nz * a - nx * u, lift, nx * a - nz * u), 1.6);
    }

    private static void spawn(Instance in, Random rng) {

        for (int k = 0; k < 300; k++) {
            // Stratified draw: each of the 300 funnel puffs starts in its own 1/300 slice of
            // height, so the column fills evenly.
            final double f0 = (k + rng.nextDouble()) / 300.0;
            final double th0 = Fx.uni(rng, 0, 2 * Math.PI);
            final double j = Fx.uni(rng, 0.85, 1.15);
            Fx.add(
                    Fx.puff(k),
                    (t, s) -> {
                        if (in.removed) return false;
                        int age = in.age;
                        double form = Fx.smooth(age / 90.0);
                        double dis = in.ending >= 0 ? Fx.smooth(in.ending / 60.0) : 0.0;
                        // Climbs 0.0025 of the height per step of t, so a puff rises the whole
                        // funnel in 400 steps, then wraps to the ground.
                        double f = (f0 + t * 0.0025) % 1.0;
                        // form goes from 0 to 1 over the first 90 ticks and reveals puffs from the
                        // top down, so the funnel grows downward from the cloud deck.
                        if (f < 1.0 - form) {
                            s.pos(in.x, in.y + HF, in.z).hide();
                            return true;
                        }
                        // Angular speed falls from 0.34 at the base to 0.14 at the top.
                        double th = th0 + t * (0.34 - 0.20 * f);
                        double r = radius(f) * j * (1.0 - 0.75 * dis);
                        double[] ax = axis(age, f);
                        // Alpha fades in over the lowest 3% of height and across a 0.06 band at
                        // the forming edge, and dispersal scales it to zero.
                        s.pos(in.x + ax[0] + r * Math.cos(th), in.y + f * HF, in.z + ax[1] + r * Math.sin(th))
                                .color(Fx.lerp(0.42, 0.30, f), Fx.lerp(0.41, 0.31, f), Fx.lerp(0.40, 0.34, f))
                                .look(2.2 + r * 0.6, 0.85 * Fx.smooth(f / 0.03) * Fx.smooth((f - (1.0 - form)) / 0.06)
                                        * (1.0 - dis), 0);
                        // True only just after f wraps from the top back to the ground.
                        s.snap = f < 0.004;
                        s.spin = 0.03f;
                        return true;
                    },
                    rng);
        }

        for (int k = 0; k < 170; k++) {
            final double r0 = Fx.uni(rng, 4, 19);
            final double h0 = Fx.uni(rng, 0, 16);
            final double th0 = Fx.uni(rng, 0, 2 * Math.PI);
            final double sz = Fx.uni(rng, 2.0, 3.8);
            final float[] col;
            switch (rng.nextInt(3)) {
                case 0:
                    col = Fx.rgb(0.45, 0.36, 0.28);
                    break;
                case 1:
                    col = Fx.rgb(0.52, 0.47, 0.42);
                    break;
                default:
                    col = Fx.rgb(0.40, 0.35, 0.30);
                    break;
            }
            Fx.add(
                    Fx.puff(k),
                    (t, s) -> {
                        if (in.removed) return false;
                        double dis = in.ending >= 0 ? Fx.smooth(in.ending / 60.0) : 0.0;
                        // Rises 0.09 blocks per step and wraps at 16; alpha fades in over the
                        // first 2 blocks and out between 12 and 16.
                        double h = (h0 + t * 0.09) % 16.0;
                        // Wider puffs circle more slowly: r0 = 4 gives about 0.34 per step, r0 =
                        // 19 about 0.18.
                        double th = th0 + t * 0.45 / (1.0 + r0 * 0.08);
                        double r = r0 * (1.0 + h * 0.04);
                        s.pos(in.x + r * Math.cos(th), in.y + h, in.z + r * Math.sin(th))
                                .color(col)
                                .look(
                                        sz,
                                        0.70 * Fx.smooth(in.age / 60.0)
                                                * Fx.smooth(h / 2)
                                                * (1.0 - Fx.smooth((h - 12) / 4.0)) * (1.0 - dis),
                                        0);
                        s.snap = h < 0.1;
                        s.spin = 0.05f;
                        return true;
                    },
                    rng);
        }

        for (int k = 0; k < 150; k++) {
            // The square root spreads cloud puffs evenly by area instead of bunching them at the
            // centre; radii run from 6 to 68.
            final double r0 = Math.sqrt(rng.nextDouble()) * 62 + 6;
            final double h0 = Fx.uni(rng, 0, 4);
            final double th0 = Fx.uni(rng, 0, 2 * Math.PI);
            final double sz = Fx.uni(rng, 6.0, 9.0);
            Fx.add(
                    Fx.puff(k),
                    (t, s) -> {
                        if (in.removed) return false;
                        double dis = in.ending >= 0 ? Fx.smooth(in.ending / 60.0) : 0.0;
                        double th = th0 + t * 0.012;
                        s.pos(in.x + r0 * Math.cos(th), in.y + HF + h0, in.z + r0 * Math.sin(th))
                                .color(0.27, 0.28, 0.31)
                                .look(sz, 0.88 * Fx.smooth(in.age / 40.0) * (1.0 - dis), 0);
                        s.spin = 0.004f;
                        return true;
                    },
                    rng);
        }

        for (int k = 0; k < 60; k++) {
            final double r0 = Fx.uni(rng, 5, 18);
            final double h0 = Fx.uni(rng, 2, 40);
            final double th0 = Fx.uni(rng, 0, 2 * Math.PI);
            final double sz = Fx.uni(rng, 0.35, 0.7);
            Fx.add(
                    Fx.puff(k),
                    (t, s) -> {
                        if (in.removed) return false;
                        double dis = in.ending >= 0 ? Fx.smooth(in.ending / 60.0) : 0.0;
                        double th = th0 + t * 0.25;
                        // Each piece bobs 3 blocks, with its phase offset by its start angle.
                        double hh = h0 + Math.sin(t * 0.05 + th0) * 3;
                        s.pos(in.x + r0 * Math.cos(th), in.y + hh, in.z + r0 * Math.sin(th))
                                .color(0.20, 0.16, 0.12)
                                .look(sz, Fx.smooth(in.age / 80.0) * (1.0 - dis), 0);
                        s.spin = 0.3f;
                        return true;
                    },
                    rng);
        }
    }

    public static void resetSession() {
        // Setting removed before clearing makes every registered puff callback return false, since
        // clearing the map alone would leave them holding their instances.
        ACTIVE.values().forEach(i -> i.removed = true);
        ACTIVE.clear();
    }
}
