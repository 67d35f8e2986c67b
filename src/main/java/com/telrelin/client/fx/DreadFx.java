package com.telrelin.client.fx;

import java.util.Random;

/**
 * Procedural dread: the dimensional rift and the lightning strike. Pure geometry shaped by
 * smoothstep envelopes and noise.
 */
public final class DreadFx {
    private DreadFx() {}

    /** The dimensional rift: a crimson-edged void wound. {@code nx,nz} gives the facing
     *  direction; the wound opens across it. */
    public static void rift(double x, double y, double z, int duration, double height,
            double nx, double nz, Random rng) {
        // Guards against a zero facing vector: with nx = nz = 0 the unit vector is (0,0) rather
        // than NaN, so the wound collapses onto one point instead of vanishing.
        double len = Math.max(0.001, Math.hypot(nx, nz));
        double ux = nx / len, uz = nz / len;     // facing direction
        // Rotating the facing by a quarter turn gives the across axis; the lips are spread along
        // this, not along the facing.
        double wx = uz, wz = -ux;                // left-right across the wound
        int bands = 42;
        for (int i = 0; i < bands; i++) {
            // Runs 0..1 inclusive over the bands, so the first and last bands sit exactly at the
            // tips.
            double v = (double) i / (bands - 1);
            // wound width: opens at the middle, tapers to points at top and bottom
            double width = height * 0.31 * (1 - Math.pow(Math.abs(v - 0.5) * 2, 1.3));
            double yy = y + (v - 0.5) * height;
            // Drawn once per band and shared by both lips, so the seam wanders sideways without
            // the lips drifting apart.
            double shift = (rng.nextDouble() - 0.5) * 0.6;   // the seam is not straight
            // both lips
            for (int side = -1; side <= 1; side += 2) {
                double ox = x + side * width + shift;
                // The lip's signed offset across the wound; it is captured by value so each
                // particle keeps its own band and side.
                final double dx = ox - x;
                Fx.add(Fx.glow(), (t, s) -> {
                    // Opens over the first 28 ticks and closes over the last 24; when duration is
                    // under 52 the two ramps overlap and the wound never opens fully.
                    double open = Fx.smooth(t / 28.0) * (1 - Fx.smooth((t - duration + 24) / 24.0));
                    double tremble = 0.85 + 0.15 * Math.sin(t * 0.17 + v * 18);
                    // The small push along the facing keeps the lips in front of the void slab,
                    // which sits at -0.18.
                    s.pos(x + wx * dx * open + ux * 0.08,
                                  yy, z + wz * dx * open + uz * 0.08)
                            .color(0.90, 0.025, 0.10)                  // crimson lips
                            .look(0.7 + height * 0.025, open * tremble, 0.8);
                    // The particle retires at tick duration, the same tick the close ramp reaches
                    // zero.
                    return t < duration;
                }, rng);
            }
            // the void itself: a wide dark slab, slightly behind the lips
            for (int k = -2; k <= 2; k++) {
                // Five columns at -1, -0.5, 0, 0.5, 1 fill the slab between the lips.
                double across = k / 2.0;
                Fx.add(Fx.glow(), (t, s) -> {
                    double open = Fx.smooth(t / 28.0) * (1 - Fx.smooth((t - duration + 24) / 24.0));
                    double depth = -0.18;        // recessed behind the lips
                    s.pos(x + wx * across * width * 0.77 * open + ux * depth,
                                  yy, z + wz * across * width * 0.77 * open + uz * depth)
                            .color(0.003, 0.001, 0.008)
                            .look(Math.max(0.30, width * 0.85) * open, open, 0.0);
                    return t < duration;
                }, rng);
            }
        }
        // motes of red light drifting around the wound
        for (int i = 0; i < 30; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            // Motes orbit at a quarter of the height plus up to 2 blocks.
            double rad = height * 0.25 + rng.nextDouble() * 2.0;
            double seed = rng.nextDouble() * 30.0;
            Fx.add(Fx.glow(), (t, s) -> {
                // Fades over 30 ticks at each end; its envelope is wider than the lips', so motes
                // appear and leave gently.
                double live = Fx.smooth(t / 30.0) * (1 - Fx.smooth((t - duration + 30) / 30.0));
                // Only the horizontal spread breathes with time; the vertical offset stays fixed
                // for each mote.
                double a = (rad + Math.sin(t * 0.03 + seed)) * Math.cos(ang);
                s.pos(x + wx * a + ux * 0.3,
                              y + Math.sin(ang) * height * 0.45,
                              z + wz * a + uz * 0.3)
                        .color(0.55, 0.02, 0.16).look(0.12, live * 0.8, 0.65);
                return t < duration;
            }, rng);
        }
    }

    /** Lightning: a jagged strike from the sky; the full-size strike also grows forked limbs. */
    public static void lightning(double x, double y, double z, boolean small, Random rng) {
        int segments = small ? 8 : 26;
        double top = y + (small ? 5 : 26);
        double px = x, py = top, pz = z;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            // The last segment has zero jitter so the bolt always lands exactly on (x, z).
            double nxx = x + (i == segments ? 0 : (rng.nextDouble() - 0.5) * (small ? 1.5 : 4.0));
            // Descends evenly from the top, so each segment drops (top - y) / segments: 1 block
            // for the full strike, 0.625 for the small one.
            double nyy = top - (top - y) * t;
            double nzz = z + (i == segments ? 0 : (rng.nextDouble() - 0.5) * (small ? 1 : 3));
            line(px, py, pz, nxx, nyy, nzz, small ? 0.16 : 0.33, rng);
            // Every sixth joint of the full strike gets a fork: joints 6, 12, 18 and 24 of 26.
            if (!small && i % 6 == 0) {
                line(nxx, nyy, nzz,
                        nxx + (rng.nextDouble() - 0.5) * 7, nyy - 3, nzz + (rng.nextDouble() - 0.5) * 5,
                        0.15, rng);
            }
            // Each segment starts where the last ended, keeping the bolt continuous.
            px = nxx; py = nyy; pz = nzz;
        }
    }

    private static void line(double x1, double y1, double z1, double x2, double y2, double z2,
            double width, Random rng) {
        // Five samples including both ends, so consecutive segments share a point at the joint.
        int n = 5;
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            final double x = Fx.lerp(x1, x2, t), y = Fx.lerp(y1, y2, t), z = Fx.lerp(z1, z2, t);
            // red glow + pale core, dying fast
            Fx.add(Fx.glow(), (time, s) -> {
                s.pos(x, y, z).color(1.0, 0.015, 0.12)
                        .look(width * (1 + time * 0.04), 1 - Fx.smooth(time / 11.0), 1.0);
                // The red glow outlives the pale core by four ticks, leaving a red afterglow.
                return time < 12;
            }, rng);
            Fx.add(Fx.glow(), (time, s) -> {
                s.pos(x, y, z).color(1.0, 0.6, 0.8).look(width * 0.3, 1 - Fx.smooth(time / 7.0), 1.0);
                return time < 8;
            }, rng);
        }
    }
}
