/*
 * Plays a timed tear in space built from three groups of particles. One Surface particle draws a
 * grid of opaque cells coloured once at spawn. Lip particles trace both edges, and shard particles
 * fly off the edges. All three groups read the same tear, opening, spine and width curves, so the
 * lips always sit on the edge of the painted cells. The wound first grows outward from the centre
 * row, then widens, then closes before the surface is removed.
 */
package com.telrelin.client.fx;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The reality tear: a fixed grid of opaque quads painted with a procedural view of space
 * (nebula, stars and planets), revealed through a wound that tears open, widens and closes
 * again. Glowing lips trace both edges and shards fly off as it opens.
 */
final class RealityTear {
    /**
     * Tick timings: the tear spreads over TEAR ticks, widens over the next OPEN ticks, and narrows
     * over the last CLOSE ticks of its life.
     */
    private static final int TEAR = 12, OPEN = 16, CLOSE = 14;
    /**
     * One colour cell per grid slot; COLS exceeds ROWS so the grid is wider than the widest
     * opening.
     */
    private static final int ROWS = 64, COLS = 72;

    private RealityTear() { }

    static void play(double x, double y, double z, int duration, double nx, double nz,
            double height, Random rng) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        double l = Math.hypot(nx, nz);
        // A near-zero facing vector falls back to facing +z; (sx, sz) is the facing vector turned
        // a quarter turn, giving the horizontal axis across the wound.
        double fx = l < 1e-4 ? 0 : nx / l, fz = l < 1e-4 ? 1 : nz / l;
        double sx = -fz, sz = fx;
        // Height is clamped to 4..16 blocks and life to 40..400 ticks, so the TEAR, OPEN and CLOSE
        // phases always fit inside the life.
        double h = Math.max(4.0, Math.min(16.0, height));
        int life = Math.max(40, Math.min(400, duration));

        Minecraft.getInstance().particleEngine.add(new Surface(level, x, y, z, fx, fz, h, life, rng));

        // glowing lips along both edges of the tear: a halo layer and a bright core
        for (int k = 0; k <= 40; k++) {
            // v runs from -1 to 1 in 41 steps, bottom to top; world y is v * h / 2.
            double v = -1 + 2 * k / 40.0;
            for (int side = -1; side <= 1; side += 2) {
                double s0 = side, p = Fx.uni(rng, 0, Math.PI * 2);
                for (int layer = 0; layer < 2; layer++) {
                    boolean core = layer == 1;
                    Fx.add(core ? Fx.glow() : Fx.halo(), (t, st) -> {
                        if (t >= life) return false;
                        double extent = tear(t, life);
                        // Beyond the current tear extent the lip stays alive but hidden, so it
                        // appears once the tear reaches its row.
                        if (Math.abs(v) > extent || extent < 0.01) { st.hide(); return true; }
                        double op = opening(t, life);
                        // Same edge as the Surface cutoff: spine plus or minus half-width times
                        // opening, nudged 0.04 in front of the cells.
                        double u = spine(v) + s0 * width(v) * op;
                        double pulse = 0.86 + 0.14 * Math.sin(t * 0.65 + p);
                        st.pos(x + sx * u * h + fx * 0.04, y + v * h / 2, z + sz * u * h + fz * 0.04);
                        if (core) st.color(0.85, 0.96, 1.0).look(h * 0.010 * pulse, 0.95 * extent, 1.0);
                        else st.color(0.48, 0.32, 1.0).look(h * 0.033, 0.44 * extent, 1.0);
                        return true;
                    }, rng);
                }
            }
        }
        for (int k = 0; k < 28; k++) {
            double v = Fx.uni(rng, -0.83, 0.83), dir = rng.nextBoolean() ? 1 : -1;
            // Rows further from the centre start later, e.g. v = 0.5 waits 6 ticks plus 0 to 7
            // more, roughly following the tear as it spreads outward.
            int start = (int) (Math.abs(v) * 12) + rng.nextInt(8);
            double speed = Fx.uni(rng, 0.025, 0.075), drop = Fx.uni(rng, -0.015, 0.045);
            double bright = Fx.uni(rng, 0.05, 0.12), shardLife = Fx.uni(rng, 12, 22);
            Fx.add(Fx.ray(k), (t, st) -> {
                double a = t - start;
                if (a > shardLife) return false;
                if (a < 0) { st.hide(); return true; }
                // The shard leaves from where the edge was at its start tick, then drifts outward
                // by speed per tick, forward 0.035 per tick, and vertically by drop per tick.
                double u = (spine(v) + dir * width(v) * opening(start, life)) * h + dir * speed * a;
                st.pos(x + sx * u + fx * a * 0.035, y + v * h / 2 + drop * a, z + sz * u + fz * a * 0.035)
                        .color(0.76, 0.90, 1.0).look(bright, 1 - a / shardLife, 1.0);
                st.spin = 0.07f;
                return true;
            }, rng);
        }
    }

    /**
     * With life 100, close is 86: the opening is 0 up to tick 12, full from 28 to 86, and 0 again
     * at 100.
     */
    static double opening(double t, int life) {
        double close = life - CLOSE;
        return Fx.smooth((t - TEAR) / OPEN) * (1 - Fx.smooth((t - close) / CLOSE));
    }

    /**
     * Vertical extent of the tear: reaches 1 at tick 12 and falls back to 0 over the last 4 ticks;
     * at tick 6 it is 0.5, so rows with |v| > 0.5 stay shut.
     */
    static double tear(double t, int life) {
        return Fx.smooth(t / TEAR) * (1 - Fx.smooth((t - (life - 4)) / 4.0));
    }

    /**
     * Small sideways wobble of the wound's centre line, at most 0.044 of the height.
     */
    static double spine(double v) {
        return 0.020 * Math.sin(v * 7.0) + 0.024 * Math.sin(v * 19.0);
    }

    static double width(double v) {
        double taper = Math.pow(Math.max(0, 1 - v * v), 0.70);
        // floor((v + 1) * 10) cuts v into 20 bands, each scaling the width by a fixed factor
        // between 0.74 and 1.0, which gives a jagged edge; at v = 0.9 the taper alone is about
        // 0.31.
        double split = 0.87 + 0.13 * Math.sin(Math.floor((v + 1) * 10.0) * 2.4 + 0.6);
        return 0.49 * taper * split;
    }

    /**
     * A single particle that draws the whole grid itself through extract and removes itself after
     * life ticks.
     */
    private static final class Surface extends SingleQuadParticle {
        private final double fx, fz, sx, sz, height;
        private final int life;
        private final int[][] colours;
        private final Quaternionf facing;

        Surface(ClientLevel level, double x, double y, double z, double fx, double fz,
                double height, int life, Random rng) {
            super(level, x, y, z, Fx.glow());
            this.fx = fx; this.fz = fz; this.sx = -fz; this.sz = fx;
            this.height = height; this.life = life;
            hasPhysics = false;
            colours = new int[ROWS][COLS];
            // A turn about Y by atan2(fx, fz) points the quads along the facing vector, so every
            // cell faces the same way.
            facing = new Quaternionf().rotationY((float) Math.atan2(fx, fz));
            setBoundingBox(new AABB(x - height, y - height, z - height,
                    x + height, y + height, z + height));
            for (int iv = 0; iv < ROWS; iv++)
                for (int iu = 0; iu < COLS; iu++) {
                    double u = (iu + .5 - COLS / 2.0) / ROWS;
                    // Cell centres: u steps 1/64 of the height and v steps 2/64 of the
                    // half-height, so cells are square, height/64 on a side in world space.
                    double v = (iv + .5 - ROWS / 2.0) * 2.0 / ROWS;
                    colours[iv][iu] = space(u, v, rng);
                }
        }

        @Override public void tick() {
            // Also removed when the client level changes, so the surface never outlives its world.
            if (++age >= life || Minecraft.getInstance().level != level) remove();
        }

        @Override public void extract(QuadParticleRenderState state,
                Camera camera, float partialTicks) {
            double tick = age + partialTicks;
            double op = opening(tick, life), extent = tear(tick, life);
            // Nothing is drawn while the wound is nearly shut or the tear has not yet begun.
            if (op < 0.012 || extent < 0.01) return;
            Vec3 camPos = camera.position();
            float size = (float)(height / ROWS * 0.507);
            // Only the sprite's centre is sampled, so each quad shows a near-uniform patch and the
            // cell colour decides its look.
            float u0 = sprite.getU(0.498f), u1 = sprite.getU(0.502f);
            float v0 = sprite.getV(0.498f), v1 = sprite.getV(0.502f);
            for (int iv = 0; iv < ROWS; iv++) {
                double v = (iv + .5 - ROWS / 2.0) * 2.0 / ROWS;
                if (Math.abs(v) > extent) continue;
                double centre = spine(v), half = width(v) * op;
                for (int iu = 0; iu < COLS; iu++) {
                    double u = (iu + .5 - COLS / 2.0) / ROWS;
                    // Cells outside the current opening are skipped; this is the only masking, so
                    // the wound's shape comes from the cells that are drawn.
                    if (Math.abs(u - centre) > half) continue;
                    // Cells sit 0.10 behind the centre point, opposite the facing direction, so
                    // the lips in front are drawn over them.
                    double qx = x + sx * u * height - fx * 0.10;
                    double qy = y + v * height / 2;
                    double qz = z + sz * u * height - fz * 0.10;
                    // Full-bright light, so the space ignores world lighting.
                    state.add(Layer.OPAQUE, (float)(qx - camPos.x), (float)(qy - camPos.y),
                            (float)(qz - camPos.z), facing.x(), facing.y(), facing.z(), facing.w(),
                            size, u0, u1, v0, v1, colours[iv][iu], FxParticle.FULL_BRIGHT);
                }
            }
        }

        @Override protected Layer getLayer() { return Layer.OPAQUE; }
    }

    /** Colour of one cell of the space behind the tear: a dim nebula, scattered stars and four
     *  planets, one of them ringed. */
    private static int space(double u, double v, Random rng) {
        double noise = Math.sin(u * 15.0 + v * 4.0) + 0.60 * Math.sin(u * 32.0 - v * 11.0)
                + 0.25 * Math.cos(v * 29.0 + u * 9.0);
        // noise lies within ±1.85, so adding 1.8 and dividing by 3.6 maps it to roughly 0..1
        // before squaring.
        double dust = Math.pow(Fx.clamp((noise + 1.8) / 3.6), 2.0);
        // Brightens the nebula along the line v = -1.4u, from 0.55 away from it up to 1 on it.
        double ribbon = 0.55 + 0.45 * Math.exp(-Math.pow(v + u * 1.4, 2.0) * 4.0);
        double r = 0.055 + dust * 0.380 * ribbon;
        double g = 0.008 + dust * 0.044;
        double b = 0.018 + dust * 0.055;
        // About 2.7% of cells become a star, warm-tinted by damping green and blue.
        if (rng.nextDouble() < 0.027) {
            r = g = b = Fx.uni(rng, 0.5, 0.98);
            g *= 0.84;
            b *= 0.72;
        }
        // planets: centre u, centre v, radius, kind
        double[][] planets = {{-0.29, 0.42, 0.105, 0}, {0.29, -0.30, 0.150, 1},
                {0.19, 0.68, 0.065, 2}, {-0.28, -0.63, 0.050, 3}};
        for (double[] planet : planets) {
            // The v offset is divided by twice the radius because one v unit is half as long in
            // world space as one u unit, which keeps the disc round.
            double px = (u - planet[0]) / planet[2], py = (v - planet[1]) / (planet[2] * 2.0);
            int type = (int) planet[3];
            if (type == 1) {
                // Tilted elliptical ring around planet kind 1; it is tested before the disc, so
                // the disc paints over the ring where they overlap.
                double dist = Math.hypot(px / 1.85, (py + px * 0.23) / 0.36);
                if (dist > 0.78 && dist < 1) { r = 0.62; g = 0.40; b = 0.26; }
            }
            double r2 = px * px + py * py;
            if (r2 < 1) {
                double pz = Math.sqrt(1 - r2);
                // Sphere normal (px, py, pz) lit from a fixed direction, with 0.10 ambient so the
                // dark side is never black.
                double lambert = 0.10 + 0.90 * Math.max(0, -px * 0.48 + py * 0.50 + pz * 0.66);
                double pattern = Math.sin(px * 10 + Math.sin(py * 8) * 2) + Math.cos(py * 12 - px * 3);
                if (type == 0) {
                    r = (pattern > .25 ? 0.16 : 0.10) * lambert;
                    g = (pattern > .25 ? 0.55 : 0.30) * lambert;
                    b = (pattern > .25 ? 0.53 : 0.65) * lambert;
                } else if (type == 1) {
                    double band = 0.78 + 0.22 * Math.sin(py * 21 + px * 1.3);
                    r = 0.91 * lambert * band;
                    g = 0.58 * lambert * band;
                    b = 0.34 * lambert * band;
                } else {
                    double crater = pattern > .7 ? 0.58 : 0.85;
                    r = crater * lambert * 0.66;
                    g = crater * lambert * 0.71;
                    b = crater * lambert * 0.82;
                }
                // A pale rim where the lit side meets the edge of the disc.
                if (r2 > 0.9 && lambert > 0.40) { r += 0.08; g += 0.13; b += 0.15; }
            }
        }
        // Packed as opaque ARGB, each channel clamped to 0..255.
        return 0xFF000000 | ((int)(Fx.clamp(r) * 255) << 16)
                | ((int)(Fx.clamp(g) * 255) << 8) | (int)(Fx.clamp(b) * 255);
    }
}
