package com.telrelin.client.fx;

import java.util.Random;
import java.util.function.DoubleFunction;
import java.util.function.IntToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particle scenes, each picked by name. Every scene is built from the elemental
 * particles plus camera shake and force fields, and draws its randomness from a seeded
 * {@link Random}, so the same request always produces the same scene.
 */
public final class FxEffects {
    private FxEffects() {
    }

    /** Plays the named effect at the given position; extra arguments come comma-separated in {@code params}. */
    public static void play(String kind, double x, double y, double z, long seed, String params) {
        if (!Fx.ready()) {
            return;
        }
        // An empty string would split into one empty argument, so it is mapped to no arguments and
        // every scene uses its defaults.
        String[] args = params.isEmpty() ? new String[0] : params.split(",");
        // A fresh Random from the seed per request keeps each scene's random choices the same for
        // the same seed, as long as each scene draws its values in a fixed order.
        Random rng = new Random(seed);
        switch (kind) {
            case "dreadrift" -> DreadFx.rift(x, y, z, intArg(args, 0, 240), doubleArg(args, 1, 20.0),
                    doubleArg(args, 2, 0.0), doubleArg(args, 3, 1.0), rng);
            // This scene reads params as one whole word instead of comma-separated numbers.
            case "dreadlightning" -> DreadFx.lightning(x, y, z, params.equals("small"), rng);
            case "blackhole" -> blackHole(x, y, z, intArg(args, 0, 140), rng);
            case "beam" -> beam(x, y, z, intArg(args, 0, 40), doubleArg(args, 1, 4.5),
                    doubleArg(args, 2, y + 90.0), doubleArg(args, 3, y - 1.0), rng);
            case "ring" -> ring(x, y, z, doubleArg(args, 0, 40.0), intArg(args, 1, 50),
                    Fx.rgb(doubleArg(args, 2, 0.75), doubleArg(args, 3, 0.7), doubleArg(args, 4, 0.62)), rng);
            case "target" -> target(x, y, z, intArg(args, 0, 60), rng);
            case "tractor" -> tractor(x, y, z, intArg(args, 0, 50), doubleArg(args, 1, y + 35.0), rng);
            case "laser" -> laser(x, y, z, doubleArg(args, 0, x), doubleArg(args, 1, y), doubleArg(args, 2, z),
                    Fx.rgb(doubleArg(args, 3, 0.3), doubleArg(args, 4, 1.0), doubleArg(args, 5, 0.4)), rng);
            case "slash" -> slash(x, y, z, doubleArg(args, 0, 0.0), doubleArg(args, 1, 4.0), rng);
            case "smash" -> smash(x, y, z, doubleArg(args, 0, 8.0), rng);
            case "domain" -> domain(x, y, z, doubleArg(args, 0, 22.0), intArg(args, 1, 300), rng);
            case "judgment" -> judgment(x, y, z, doubleArg(args, 0, 0.0), doubleArg(args, 1, 30.0), rng);
            case "chain" -> chain(intArg(args, 0, -1), intArg(args, 1, -1), intArg(args, 2, 60), rng);
            case "burst" -> burst(x, y, z, doubleArg(args, 0, 4.0),
                    Fx.rgb(doubleArg(args, 1, 1.0), doubleArg(args, 2, 1.0), doubleArg(args, 3, 1.0)),
                    intArg(args, 4, 20), rng);
            case "bolt" -> bolt(x, y, z, doubleArg(args, 0, x), doubleArg(args, 1, y), doubleArg(args, 2, z),
                    doubleArg(args, 3, 7.0), rng);
            case "bigtarget" -> bigTarget(x, y, z, intArg(args, 0, 400), doubleArg(args, 1, 80.0), rng);
            case "megabeam" -> megaBeam(x, y, z, intArg(args, 0, 260), doubleArg(args, 1, 900.0),
                    doubleArg(args, 2, -68.0), rng);
            case "cannon" -> Cutscene.start(intArg(args, 0, 270));
            case "portal" -> portal(x, y, z, intArg(args, 0, 90), intArg(args, 1, 0) == 1, rng);
            case "gateopen" -> gateOpen(x, y, z, rng);
            case "rise" -> rise(x, y, z, rng);
            case "godlight" -> godLight(x, y, z, intArg(args, 0, 80), rng);
            case "pillar" -> pillar(x, y, z, Fx.rgb(doubleArg(args, 0, 1.0), doubleArg(args, 1, 0.9),
                            doubleArg(args, 2, 0.5)), rng);
            case "tornado" -> Tornado.update(intArg(args, 0, 0), x, y, z, intArg(args, 1, 1) == 1);
            case "shake" -> ClientEffects.shake((float) doubleArg(args, 0, 0.5));
            case "push" -> ClientEffects.push(doubleArg(args, 0, 0.0), doubleArg(args, 1, 0.0),
                    doubleArg(args, 2, 0.0));
            case "wormhole" -> WormholeScene.start(intArg(args, 0, 180));
            case "wormhole_cancel" -> WormholeScene.resetSession();
            case "singularity_hit" -> WormholeScene.hit();
            case "megahole" -> megaHole(x, y, z, intArg(args, 0, 1200), rng);
            case "rift" -> rift(x, y, z, intArg(args, 0, 80), doubleArg(args, 1, 0.0),
                    doubleArg(args, 2, 1.0), doubleArg(args, 3, 7.0), rng);
            case "comet" -> comet(x, y, z, doubleArg(args, 0, x), doubleArg(args, 1, y), doubleArg(args, 2, z),
                    doubleArg(args, 3, 14.0), Fx.rgb(doubleArg(args, 4, 1.0), doubleArg(args, 5, 0.6),
                            doubleArg(args, 6, 0.3)), doubleArg(args, 7, 3.0), rng);
            case "letterbox" -> Cutscene.letterbox(intArg(args, 0, 60));
            case "aurora" -> aurora(intArg(args, 0, 1400), rng);
            case "lightcrystal" -> lightCrystal(x, y, z, intArg(args, 0, 36), intArg(args, 1, 0),
                    doubleArg(args, 2, 4.0), rng);
            default -> {
            }
        }
    }

    /**
     * Parses through double so values like "40.0" are accepted and truncated toward zero; a
     * missing or unparsable argument falls back to the default.
     */
    private static int intArg(String[] a, int i, int d) {
        try { return i < a.length ? (int) Double.parseDouble(a[i]) : d; } catch (NumberFormatException e) { return d; }
    }

    /**
     * A missing or unparsable argument gives the default, so a bad value never aborts the scene.
     */
    private static double doubleArg(String[] a, int i, double d) {
        try { return i < a.length ? Double.parseDouble(a[i]) : d; } catch (NumberFormatException e) { return d; }
    }

    /** Moves a world point the given distance toward the viewer's eyes (negative moves it away). */
    private static Vec3 towardViewer(double x, double y, double z, double d) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) {
            return new Vec3(x, y, z);
        }
        Vec3 p = new Vec3(x, y, z);
        Vec3 t = me.getEyePosition().subtract(p);
        double len = t.length();
        // If the viewer's eyes are within 0.001 of the point there is no direction to move in, so
        // the point is returned unchanged instead of dividing by almost zero.
        return len < 0.001 ? p : p.add(t.scale(d / len));
    }

    // ---------------- sky ----------------

    /**
     * Two folded curtains of upright rays hanging in the sky ahead of the viewer, each column
     * layered green, cyan and violet, slowly billowing for the given number of ticks.
     */
    static void aurora(int ticks, Random rng) {
        // At least 40 ticks, so the fade-in and fade-out windows below never overlap into a
        // negative stretch.
        int total = Math.max(40, ticks);
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        // The curtain is anchored where the player stands when it starts; it does not follow the
        // player afterwards.
        double cx = p.getX(), cy = p.getY(), cz = p.getZ();
        int bands = 2;                      // two curtains, one behind the other
        int rayCount = 84;                  // ray columns per band
        // Fade-in takes a quarter of the lifetime, at most 24 ticks; fade-out a third, at most 90.
        // With total = 40 that is 10 in and about 13.3 out.
        double fadeInTicks = Math.min(24.0, total / 4.0);
        double fadeOutTicks = Math.min(90.0, total / 3.0);
        double face = Math.toRadians(p.getYRot());
        for (int bi = 0; bi < bands; bi++) {
            final int band = bi;
            double off = bi == 0 ? -0.12 : 0.10;    // slight turn between the two bands
            double fa = face + off;
            double ax = Math.cos(fa), az = Math.sin(fa);          // across the curtain
            double bx = -az, bz = ax;                              // ahead of the viewer
            double across = 240 + bi * 76;          // how far the curtain spans
            double distance = 74 + bi * 38;         // distance ahead of the viewer
            double base = 26 + bi * 14;             // how far overhead the foot hangs
            double phase = Fx.uni(rng, 0, Math.PI * 2);
            for (int i = 0; i < rayCount; i++) {
                // u runs 0..1 along the curtain; the divisor relies on rayCount being more than 1.
                final double u = i / (double) (rayCount - 1);
                // Tapers the ends of the curtain: the first 16% fades in and the last 20% fades
                // out.
                double uEdge = Fx.smooth(u / 0.16) * Fx.smooth((1 - u) / 0.20);
                // three stacked ribbon layers per column, each in its own colour
                for (int layer = 0; layer < 3; layer++) {
                    final int lay = layer;
                    Fx.addUpright(Fx.ray(band), (tt, s) -> {
                        // Each ray ends at the lifetime or as soon as there is no local player.
                        if (tt >= total || Minecraft.getInstance().player == null) return false;
                        // Slow clock: about 0.07 radians per second, so the folds change gently;
                        // phase differs per band.
                        double t = tt * 0.0035 + phase;
                        // the sheet is folded and billowing, not a flat band
                        double fold = Math.sin(u * 7.5 + t);
                        double along = (u - 0.5) * across + 4.0 * Math.sin(t * 0.45 + band);
                        double ahead = distance + 14.0 * fold + 5.0 * Math.sin(u * 16 - t * 0.6);
                        double lift = cy + base + 5.0 * Math.sin(u * 5 + phase)
                                + 3.0 * Math.sin(u * 12 - t * 0.6);
                        // vertical offset of this ribbon layer
                        double depth = 12 * lay;
                        double len = (0.88 + 0.12 * Math.sin(u * 10 + t * 0.5));
                        double shimmer = 0.82 + 0.18 * Math.sin(u * 13 - t * 1.1);
                        double env = Fx.env(tt, 0, fadeInTicks, total - fadeOutTicks, fadeOutTicks);
                        double a = uEdge * shimmer * env;
                        // colour: green at the bottom, cyan in the middle, violet on top
                        double hue = 0.5 + 0.5 * Math.sin(u * 6 + t * 0.4 + band);
                        s.pos(cx + ax * along + bx * ahead,
                              lift + 8.0 + depth * len,
                              cz + az * along + bz * ahead);
                        if (lay == 0) s.color(0.12 + 0.10 * hue, 1.0, 0.42 + 0.18 * hue)
                                .look(17.0 * len, 0.58 * a, 1.0);
                        else if (lay == 1) s.color(0.12 + 0.10 * hue, 0.88, 0.95)
                                .look(20.0 * len, 0.40 * a, 1.0);
                        else s.color(0.65 + 0.32 * hue, 0.25 + 0.08 * (1 - hue), 1.0)
                                .look(23.0 * len, 0.29 * a, 1.0);
                        // Snap only in the first two ticks so the ray does not slide in from a
                        // default position.
                        s.snap = tt < 2;
                        return true;
                    });
                }
            }
        }
    }

    // ---------------- light crystal ----------------

    private static final float[][] AURORA_COLS = {
        {0.35f, 1f, 0.55f}, {0.3f, 0.9f, 1f}, {1f, 0.45f, 0.8f}, {0.7f, 0.45f, 1f}
    };

    /**
     * A bead of light falls from high above onto the given spot on a slight seeded lean, trailing
     * fading beads, while a ring in one of four colours circles the landing point.
     */
    static void lightCrystal(double x, double gy, double z, int ticks, int colourIdx, double slamR,
                             Random rng) {
        // floorMod keeps any index, including negatives, inside the four colours, e.g. -1 gives
        // the last colour.
        float[] col = AURORA_COLS[Math.floorMod(colourIdx, AURORA_COLS.length)];
        double sky = 70;
        double leanX = Fx.uni(rng, -6, 6), leanZ = Fx.uni(rng, -6, 6);
        // f runs 0..1 over the fall; the height uses 1 - f*f, so the bead starts slowly 70 blocks
        // up and speeds up like a drop, landing 0.6 above the ground, while the sideways lean
        // shrinks linearly to zero.
        DoubleFunction<Vec3> at = f -> {
            double k = 1.0 - f;
            return new Vec3(x + leanX * k, gy + 0.6 + sky * (1.0 - f * f), z + leanZ * k);
        };
        // lead bead: bright white core with a coloured corona
        Fx.add(Fx.glow(), (tt, s) -> {
            if (tt >= ticks) return false;
            Vec3 p = at.apply(tt / (double) ticks);
            s.pos(p.x, p.y, p.z).color(1.0, 1.0, 1.0).look(0.7, 1.0, 1.0);
            return true;
        }, rng);
        Fx.add(Fx.halo(), (tt, s) -> {
            if (tt >= ticks) return false;
            Vec3 p = at.apply(tt / (double) ticks);
            s.pos(p.x, p.y, p.z).color(col).look(3.2, 0.85, 1.0);
            return true;
        }, rng);
        Fx.add(Fx.ray(colourIdx), (tt, s) -> {
            if (tt >= ticks) return false;
            Vec3 p = at.apply(tt / (double) ticks);
            s.pos(p.x, p.y + 1.6, p.z).color(col).look(2.4, 0.95, 1.0);
            return true;
        }, rng);
        // trailing beads following the bolt with a delay, fading as they go
        for (int i = 1; i <= 12; i++) {
            final int idx = i;
            Fx.add(Fx.glow(), (tt, s) -> {
                if (tt >= ticks) return false;
                // Each trailing bead follows the same path idx*1.2 ticks behind, held at the start
                // until its delay has passed.
                Vec3 p = at.apply(Math.max(0, (tt - idx * 1.2)) / ticks);
                // Fades the trail: the first bead keeps 12/13 of the brightness, the twelfth 1/13.
                double keep = 1.0 - idx / 13.0;
                s.pos(p.x, p.y, p.z).color(col)
                    .look(0.15 + 0.6 * keep, 0.6 * keep * Fx.smooth(tt / 3.0), 1.0);
                s.snap = tt < 2;
                return true;
            }, rng);
        }
        // the landing: a ring of the chosen colour circling on the ground
        for (int arm = 0; arm < 48; arm++) {
            double a = arm * Math.PI * 2 / 48.0;
            Fx.add(Fx.glow(), (tt, s) -> {
                if (tt >= ticks) return false;
                double r = slamR;
                double pulse = 0.65 + 0.30 * Math.sin(tt * 0.8);
                s.pos(x + Math.cos(a + tt * 0.08) * r, gy + 0.15, z + Math.sin(a + tt * 0.08) * r)
                    .color(col).look(0.45, pulse * Fx.smooth(tt / 6.0), 1.0);
                return true;
            }, rng);
        }
    }

    // ---------------- void / gravity ----------------

    /** A black core with warm and violet glows behind it, a tilted accretion disk, dust drawn in from
     * below and a pull on nearby players; at the end it shrinks away with a flash. */
    static void blackHole(double cx, double cy, double cz, int ticks, Random rng) {
        // The collapse ends 14 ticks after the duration, so every layer uses life as its cut-off
        // rather than ticks.
        int life = ticks + 14; // lifetime: the collapse plays out 14 ticks past the duration
        // warm glow behind the hole
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > life) return false;
            // Swells over 20 ticks and shrinks to nothing in the 8 ticks after the duration.
            double swell = Fx.smooth(tt / 20.0) * (1 - Fx.smooth((tt - ticks) / 8.0));
            double r = 9.5 * swell;
            // Pushed one block away from the viewer so the glow stays behind the black core, which
            // is pulled 1.2 blocks toward the viewer.
            Vec3 pos = towardViewer(cx, cy, cz, -1);
            p.pos(pos.x, pos.y, pos.z).color(1.0, 0.82, 0.55).look(r, 0.95, 1.0);
            return true;
        }, rng);
        // wide violet haze
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > life) return false;
            double r = 24.0 * Fx.smooth(tt / 30.0);
            Vec3 pos = towardViewer(cx, cy, cz, -2);
            p.pos(pos.x, pos.y, pos.z).color(0.5, 0.3, 1.0)
                .look(r, 0.30 * Fx.env(tt, 0, 25, ticks, 10), 1.0);
            return true;
        }, rng);
        // accretion disk: the far half is drawn before the core, the near half after it
        double tilt = Math.toRadians(Fx.uni(rng, 15, 30));
        double yaw = Fx.uni(rng, 0, Math.PI * 2);
        // The back half is added before the core and the front half after it, so the core hides
        // the far side of the disk and the near side is drawn over the core.
        holeDisk(cx, cy, cz, ticks, life, tilt, yaw, false, rng);
        // dust drawn up from below, spiralling inward
        for (int i = 0; i < 100; i++) {
            double ang = Fx.uni(rng, 0, Math.PI * 2);
            double r0 = Fx.uni(rng, 8, 30);
            double h = Fx.uni(rng, -14, -10);
            double phase = rng.nextDouble();
            float[] col = rng.nextBoolean() ? Fx.rgb(0.42, 0.33, 0.25) : Fx.rgb(0.36, 0.34, 0.33);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > life) return false;
                // rising loops 0..1 every 55 ticks; the radius and depth shrink as 1 - rising^2,
                // so each mote spirals up into the hole and then restarts below.
                double rising = (phase + tt / 55.0) % 1.0;
                double ga = ang + rising * 2.5;
                double gr = r0 * (1 - rising * rising);
                double gy = cy + h * (1 - rising * rising);
                double sz = (1.6 * (1 - rising) + 0.3) * Fx.env(tt, 10, 20, ticks - 5, 8);
                p.pos(cx + Math.cos(ga) * gr, gy, cz + Math.sin(ga) * gr).color(col)
                    .look(sz, 0.85 * Fx.smooth(rising / 0.1)
                        * (1 - Fx.smooth((rising - 0.85) / 0.15)), 0);
                // Snap at the loop's start so the mote jumps back to the bottom instead of sliding
                // across.
                p.snap = rising < 0.03;
                return true;
            }, rng);
        }
        // the hole itself
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > life) return false;
            double eat = Fx.smooth(tt / 20.0) * (1 - Fx.smooth((tt - ticks) / 8.0));
            double r = 4.2 * eat * (1 + 0.03 * Math.sin(tt * 0.7));
            Vec3 pos = towardViewer(cx, cy, cz, 1.2);
            p.pos(pos.x, pos.y, pos.z).color(0.0, 0.0, 0.0).look(r, 1.0, 1.0);
            return true;
        }, rng);
        // Second pass with front = true; it must come after the core glow for the layering to
        // work.
        holeDisk(cx, cy, cz, ticks, life, tilt, yaw, true, rng);
        // flash when the hole collapses
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > life + 16) return false;
            // Negative before the duration ends, so the flash stays invisible until tt reaches
            // ticks, then fades over 14 ticks.
            double flash = (tt - ticks) / 14.0;
            p.pos(cx, cy, cz).color(0.85, 0.90, 1.0)
                .look(12.0 * Fx.smooth(flash * 2), tt >= ticks ? 1 - Fx.smooth(flash) : 0, 1.0);
            return true;
        }, rng);
        // the pull: reaches 60 blocks, stronger close to the hole
        ClientEffects.addForce((tt, pl) -> {
            if (tt > ticks) return false;
            Vec3 hole = new Vec3(cx, cy, cz);
            double d = hole.distanceTo(pl.position().add(0, 1, 0));
            // Outside 60 blocks nothing is pulled, but the force stays registered.
            if (d > 60) return true;
            // Fades the pull out over the last 4 ticks of the duration, before the visuals
            // collapse.
            double g = Fx.smooth(tt / 20.0) * (1 - Fx.smooth((tt - ticks + 4) / 4.0));
            // About 0.65 at the hole, 0.08 at 57 blocks, then scaled by g.
            double strength = (0.05 + 1.8 / (d + 3.0)) * g;
            ClientEffects.blackHolePull(pl, hole, strength, 30 * g, 1.8);
            return true;
        });
    }

    /** Whether an offset from the centre points toward the viewer's side. */
    private static boolean nearSide(double cx, double cy, double cz, double dx, double dy, double dz) {
        LocalPlayer me = Minecraft.getInstance().player;
        // With no local player both halves count as near; only the front pass draws then.
        if (me == null) return true;
        Vec3 eye = me.getEyePosition();
        // Sign of the dot product of the offset with the direction to the eye.
        return dx * (eye.x - cx) + dy * (eye.y - cy) + dz * (eye.z - cz) > 0;
    }

    private static void holeDisk(double cx, double cy, double cz, int ticks, int life,
                                 double tilt, double yaw, boolean front, Random rng) {
        for (int i = 0; i < 110; i++) {
            double r0 = Fx.uni(rng, 4.5, 15);   // spawn radius; streams inward and wraps to the outer edge
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            double sz = Fx.uni(rng, 0.8, 1.5);
            boolean glow = i % 3 == 0;
            Fx.add(glow ? Fx.glow() : Fx.puff(i), (tt, p) -> {
                if (tt > life) return false;
                double span = 10.5;
                // The radius decreases 0.045 per tick from r0 and wraps back into [4.5, 15) via
                // floorMod on thousandths; floorMod keeps the result non-negative even when r0 -
                // 4.5 - tt*0.045 goes negative, e.g. r0 = 5, tt = 20 gives -0.4 -> 10.1, so r =
                // 14.6.
                double r = 4.5 + Math.floorMod((long) ((r0 - 4.5 - tt * 0.045) * 1000), (long) (span * 1000)) / 1000.0;
                // Angular speed falls with radius (r^-1.2), so inner particles orbit faster than
                // outer ones; r never drops below 4.5, so there is no division by a tiny value.
                double a = a0 + tt * 1.6 / Math.pow(r, 1.2);
                double x = r * Math.cos(a), lz = r * Math.sin(a);
                double y = -lz * Math.sin(tilt), z = lz * Math.cos(tilt);
                double grow = Fx.smooth(tt / 25.0) * (1 - Fx.smooth((tt - ticks) / 10.0));
                double rx = (x * Math.cos(yaw) - z * Math.sin(yaw)) * (0.3 + 0.7 * grow);
                double rz = (x * Math.sin(yaw) + z * Math.cos(yaw)) * (0.3 + 0.7 * grow);
                // Each disk particle is registered twice over the two calls (front and back); a
                // particle only draws in the call whose side matches its current position,
                // otherwise it stays hidden but alive so it can reappear when it orbits round.
                if (nearSide(cx, cy, cz, rx, y, rz) != front) {
                    p.pos(cx + rx, cy + y, cz + rz).hide();
                    return true;
                }
                double heat = Fx.clamp(1.15 - (r - 4.5) / 10.0);
                // fades out at the inner edge
                double skin = Fx.smooth((r - 4.6) / 0.8);
                p.pos(cx + rx, cy + y, cz + rz)
                    .color(Fx.heat(0.25 + heat * 0.75))
                    .look((sz + 0.12 * r) * grow, 0.90 * skin, 1.0);
                // Snapping at the outer edge stops the sprite from interpolating across the disk
                // when the radius wraps from the inner edge back out to 15.
                p.snap = r > 14.5;
                p.spin = 0.05f;
                return true;
            }, rng);
        }
    }

    // ---------------- impact ----------------

    /** A beam of light striking down from {@code top} to {@code bottom}: rings sliding down it, sparks
     * spiralling around it, a glow at its foot, flung embers and a smoke plume rising afterwards. */
    static void beam(double x, double gy, double z, int ticks, double lift, double top, double bottom, Random rng) {
        double len = top - bottom;
        // One bead every 3 blocks, at least 10; a top at or below the bottom gives a non-positive
        // length and places beads downward or all at one height.
        int beads = (int) Math.max(10, len / 3.0);
        for (int i = 0; i <= beads; i++) {
            double by = bottom + len * i / beads;
            int slot = i;
            // core strip, revealed from the top down over the first ticks
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks + 10) return false;
                // The visible part grows from the top down over about 5 ticks; beads below swept
                // stay dark.
                double swept = (top - len * Fx.smooth(tt / 5.0));
                double flick = 1 + 0.08 * Math.sin(tt * 2.3 + slot * 0.7);
                p.pos(x, by, z).color(0.85, 0.97, 1.0).look(lift * 1.5 * flick,
                    (by >= swept ? 0.5 : 0.0) * Fx.env(tt, 0, 1, ticks - 8, 14), 1.0);
                return true;
            }, rng);
            // cool soft corona
            Fx.add(Fx.halo(), (tt, p) -> {
                if (tt > ticks + 10) return false;
                double swept = (top - len * Fx.smooth(tt / 5.0));
                p.pos(x, by, z).color(0.25, 0.75, 1.0)
                    .look(lift * 3.6, (by >= swept ? 0.32 : 0.0) * Fx.env(tt, 0, 3, ticks - 8, 14), 1.0);
                return true;
            }, rng);
        }
        // rings sliding down the column from the top
        for (int ring = 0; ring < 10; ring++) {
            double phase = ring / 10.0;
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2 * i / 16.0;
                Fx.add(Fx.glow(), (tt, p) -> {
                    if (tt > ticks) return false;
                    // Each ring loops from top to bottom every 18 ticks; phase spaces the ten
                    // rings evenly.
                    double climb = (phase + tt / 18.0) % 1.0;
                    double r = lift * (1.05 + 0.25 * Math.sin(climb * Math.PI));
                    p.pos(x + Math.cos(a) * r, top - climb * len, z + Math.sin(a) * r)
                        .color(0.6, 0.92, 1.0)
                        .look(1.6, 0.85 * Fx.env(tt, 6, 4, ticks - 10, 10), 1.0);
                    p.snap = climb < 0.03;
                    return true;
                }, rng);
            }
        }
        // sparks spiralling down around the column
        for (int i = 0; i < 90; i++) {
            double phase = rng.nextDouble();
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                double climb = (phase + tt / 40.0) % 1.0;
                double a = a0 + climb * 14.0;
                double r = lift * 1.5;
                // Sparks descend from the top to 6 blocks below the ground height, a little past
                // the foot.
                double y = top - climb * (top - gy + 6);
                p.pos(x + Math.cos(a) * r, y, z + Math.sin(a) * r).color(0.75, 0.95, 1.0)
                    .look(1.1, 0.8 * Fx.env(tt, 5, 5, ticks - 10, 10), 1.0);
                p.snap = climb < 0.03;
                return true;
            }, rng);
        }
        // glow at the foot of the beam
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > ticks + 10) return false;
            p.pos(x, gy + 1.5, z).color(0.9, 0.98, 1.0)
                .look(lift * 5.0 * (1 + 0.1 * Math.sin(tt * 1.3)), 0.75 * Fx.env(tt, 3, 2, ticks - 8, 14), 1.0);
            return true;
        }, rng);
        // hot spot at the foot, turning from white to heat colour once the beam ends
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > ticks + 30) return false;
            double cool = 1 - Fx.smooth((tt - ticks) / 25.0);
            p.pos(x, gy + 1, z).color(Fx.mix(Fx.heat(0.55), Fx.rgb(0.9, 0.98, 1.0), cool))
                .look(lift * 1.7 + 1.5 * Math.sin(tt * 0.8), Fx.env(tt, 0, 2, ticks + 5, 25), 1.0);
            return true;
        }, rng);
        // embers flung outward from the foot
        for (int i = 0; i < 140; i++) {
            double a = Fx.uni(rng, 0, Math.PI * 2);
            double dist = Fx.uni(rng, 10, 26);
            double rise = Fx.uni(rng, 8, 20);
            double phase = rng.nextDouble();
            Fx.add(i % 2 == 0 ? Fx.glow() : Fx.puff(i), (tt, p) -> {
                if (tt > ticks + 20) return false;
                // Each ember loops every 22 ticks: out along a parabola, rising rise blocks minus
                // 9*suck^2, fading as suck goes to 1.
                double suck = (phase + tt / 22.0) % 1.0;
                p.pos(x + Math.cos(a) * suck * dist, gy + 1 + rise * suck - 9 * suck * suck,
                    z + Math.sin(a) * suck * dist).color(Fx.heat(1 - suck * 0.8))
                    .look(0.6 + 0.6 * (1 - suck), Fx.env(tt, 0, 3, ticks, 10) * (1 - suck), 1.0);
                p.snap = suck < 0.05;
                return true;
            }, rng);
        }
        // lingering smoke curling up after the blast
        for (int i = 0; i < 50; i++) {
            double a = Fx.uni(rng, 0, Math.PI * 2);
            double r0 = Fx.uni(rng, 0, lift * 1.5);
            double phase = rng.nextDouble();
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > ticks + 160) return false;
                double climb = (phase + tt / 120.0) % 1.0;
                double grow = 1 + 3 * climb;
                p.pos(x + Math.cos(a) * r0 * grow, gy + 1 + climb * 30, z + Math.sin(a) * r0 * grow)
                    .color(Fx.mix(Fx.rgb(0.25, 0.22, 0.20), Fx.rgb(0.55, 0.55, 0.56), climb))
                    .look(2.5 + 3.0 * climb, 0.75 * Fx.env(tt, ticks - 10, 20, ticks + 110, 50)
                        * (1 - climb), 0);
                p.snap = climb < 0.02;
                return true;
            }, rng);
        }
    }

    /** An expanding ring of dust puffs on the ground. */
    static void ring(double x, double gy, double z, double lift, int ticks, float[] col, Random rng) {
        for (int i = 0; i < 90; i++) {
            double a = Math.PI * 2 * i / 90.0 + Fx.uni(rng, -0.03, 0.03);
            double h = Fx.uni(rng, 0, 1.6);
            double sz = Fx.uni(rng, 0.8, 1.2);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > ticks) return false;
                // Ease-out expansion: about 98% of the way by the end, e.g. tt = ticks/4 gives
                // 63%. ticks must be positive, else this divides by zero.
                double t = 1 - Math.exp(-tt / (ticks * 0.25));
                double r = 2.0 + lift * t;
                p.pos(x + Math.cos(a) * r, gy + 0.8 + h + 1.5 * t, z + Math.sin(a) * r)
                    .color(col)
                    .look((2.2 + 4.5 * t) * sz, 0.75 * Fx.env(tt, 0, 3, ticks * 0.55, ticks * 0.45), 0);
                return true;
            }, rng);
        }
    }

    // ---------------- target / tractor ----------------

    /** A red targeting circle closing in around a point, with a thin red column above it. */
    static void target(double x, double gy, double z, int ticks, Random rng) {
        for (int i = 0; i < 56; i++) {
            double a = Math.PI * 2 * i / 56.0;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                // The circle closes from radius 12 to 4 over the duration.
                double r = 12.0 - 8.0 * Fx.smooth((double) tt / ticks);
                double aa = a + tt * 0.05;
                p.pos(x + Math.cos(aa) * r, gy + 0.3, z + Math.sin(aa) * r).color(1.0, 0.12, 0.08)
                    .look(0.55, (0.55 + 0.4 * Math.sin(tt * 0.6)) * Fx.env(tt, 0, 5, ticks - 5, 5), 1.0);
                return true;
            }, rng);
        }
        for (int i = 0; i < 30; i++) {
            double h = gy + i * 2.5;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                p.pos(x, h, z).color(1.0, 0.15, 0.1)
                    .look(0.3, 0.55 * Fx.env(tt, 0, 5, ticks - 5, 5), 1.0);
                return true;
            }, rng);
        }
    }

    /** Green column of soft orbs with sparks spiralling down it. */
    static void tractor(double x, double gy, double z, int ticks, double top, Random rng) {
        // One orb every 2.5 blocks of height, at least 6.
        int beads = (int) Math.max(6, (top - gy) / 2.5);
        for (int i = 0; i < beads; i++) {
            double h = gy + (top - gy) * i / beads;
            Fx.add(Fx.halo(), (tt, p) -> {
                if (tt > ticks) return false;
                p.pos(x, h, z).color(0.4, 1.0, 0.55)
                    .look(3.2, 0.42 * Fx.env(tt, 0, 6, ticks - 8, 8), 1.0);
                return true;
            }, rng);
        }
        for (int i = 0; i < 40; i++) {
            double phase = rng.nextDouble();
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                double climb = (phase + tt / 30.0) % 1.0;
                double a = a0 + tt * 0.2;
                p.pos(x + Math.cos(a) * 1.3, top - climb * (top - gy), z + Math.sin(a) * 1.3)
                    .color(0.7, 1.0, 0.75)
                    .look(0.22, 0.9 * Fx.env(tt, 0, 6, ticks - 8, 8), 1.0);
                p.snap = climb < 0.04;
                return true;
            }, rng);
        }
    }

    /** A short-lived line of light between two points with a flash at the far end. */
    static void laser(double x, double ey, double z, double x2, double y2, double z2, float[] col, Random rng) {
        double len = Math.sqrt((x2 - x) * (x2 - x) + (y2 - ey) * (y2 - ey) + (z2 - z) * (z2 - z));
        // One bead every 0.6 blocks, at least 4; for a zero-length laser all beads sit at the same
        // point.
        int beads = (int) Math.max(4, len / 0.6);
        for (int i = 0; i <= beads; i++) {
            double f = i / (double) beads;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > 7) return false;
                p.pos(Fx.lerp(x, x2, f), Fx.lerp(ey, y2, f), Fx.lerp(z, z2, f))
                    .color(col).look(0.22, 1 - tt / 7.0, 1.0);
                return true;
            }, rng);
        }
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > 6) return false;
            p.pos(x2, y2, z2).color(col).look(1.4, 1 - tt / 6.0, 1.0);
            return true;
        }, rng);
    }

    // ---------------- melee ----------------

    /** A crescent of light sweeping a 150° arc around the given yaw, cooling from white to red as it fades. */
    static void slash(double x, double gy, double z, double yaw, double radius, Random rng) {
        double fy = Math.toRadians(yaw);
        for (int i = 0; i < 26; i++) {
            double u = i / 25.0;
            double a = fy + Math.toRadians(Fx.lerp(-75, 75, u));
            // The arc lights up from one end to the other over 4 ticks.
            double delay = u * 4.0; // points along the arc light up in turn
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > 14) return false;
                double dx = -Math.sin(a), dz = Math.cos(a);
                double arcY = Fx.lerp(1.2, -0.4, u);
                double b = Fx.env(tt, delay, 1, delay + 4, 8);
                p.pos(x + dx * radius, gy + arcY, z + dz * radius)
                    .color(Fx.mix(Fx.rgb(1.0, 0.95, 0.9), Fx.rgb(1.0, 0.25, 0.15), tt / 14.0))
                    .look(0.9 * (1 - tt / 20.0), b, 1.0);
                return true;
            }, rng);
        }
    }

    /** Ground slam: a dust shockwave, a flash, glowing fracture lines radiating outward and flung debris. */
    static void smash(double x, double gy, double z, double radius, Random rng) {
        ring(x, gy, z, radius * 2.4, 45, Fx.rgb(0.22, 0.20, 0.26), rng);
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > 16) return false;
            p.pos(x, gy + 1, z).color(0.35, 0.95, 1.0)
                .look(radius * 0.9 * Fx.smooth(tt / 3.0), 1 - Fx.smooth(tt / 16.0), 1.0);
            return true;
        }, rng);
        // fracture lines along the ground, lighting up from the centre outward
        for (int l = 0; l < 7; l++) {
            double a = Math.PI * 2 * l / 7.0 + Fx.uni(rng, -0.3, 0.3);
            for (int i = 0; i < 12; i++) {
                // Points spaced 0.17 * radius apart starting 1 block out; the fade-in start d*0.4
                // makes farther points light later.
                double d = 1.0 + i * radius * 0.17;
                double jitter = Fx.uni(rng, -0.6, 0.6);
                Fx.add(Fx.glow(), (tt, p) -> {
                    if (tt > 140) return false;
                    p.pos(x + Math.cos(a + jitter * 0.1) * d, gy + 0.15,
                        z + Math.sin(a + jitter * 0.1) * d).color(0.2, 0.9, 1.0)
                        .look(0.45, (0.6 + 0.3 * Math.sin(tt * 0.3 + d)) * Fx.env(tt, d * 0.4, 2, 90, 50), 1.0);
                    return true;
                }, rng);
            }
        }
        // debris flung up in an arc
        for (int i = 0; i < 40; i++) {
            double a = Fx.uni(rng, 0, Math.PI * 2);
            double dist = Fx.uni(rng, 4, 12);
            double rise = Fx.uni(rng, 5, 12);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > 30) return false;
                double arc = tt / 30.0;
                // Simple arc: rises and then falls below its start height, e.g. rise = 5 ends 8
                // blocks lower at tt = 30.
                double h = rise * arc - 13 * arc * arc;
                p.pos(x + Math.cos(a) * arc * dist, gy + 1 + h, z + Math.sin(a) * arc * dist).color(0.3, 0.27, 0.25)
                    .look(0.8, 1 - arc, 0);
                return true;
            }, rng);
        }
    }

    // ---------------- ability ----------------

    /** Registers the domain with the client effects and draws a dark dome with glowing points and a ground ring. */
    static void domain(double x, double gy, double z, double radius, int ticks, Random rng) {
        ClientEffects.addDomain(x, gy, z, radius, ticks);
        // dark dome shell building up from the ground and shrinking at the end
        for (int i = 0; i < 280; i++) {
            // asin of a skewed random number spreads points more evenly over the dome's surface,
            // with more weight near the base; 0.995 keeps them just short of the pole.
            double lat = Math.toDegrees(Math.asin(Math.pow(rng.nextDouble(), 1.4) * 0.995));
            double lon = Fx.uni(rng, 0, Math.PI * 2);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > ticks + 2) return false;
                // The shell builds upward: latitude lat appears at about tick lat/3, so the top
                // fills last.
                double grow = Fx.clamp((tt * 3.0 - lat) / 12.0);
                // Over the last 25 ticks the dome shrinks to 15% of its radius and fades.
                double alive = 1 - Fx.smooth((tt - (ticks - 25)) / 25.0);
                double la = Math.toRadians(lat);
                double lo = lon + tt * 0.004;
                double r = radius * (0.15 + 0.85 * alive);
                p.pos(x + r * Math.cos(la) * Math.cos(lo), gy + r * Math.sin(la),
                    z + r * Math.cos(la) * Math.sin(lo))
                    .color(0.06, 0.03, 0.09).look(4.6 * grow, 0.9 * grow * alive, 0.2);
                p.spin = 0.01f;
                return true;
            }, rng);
        }
        // glowing points drifting around the inside of the dome
        for (int i = 0; i < 80; i++) {
            double lat = Fx.uni(rng, 5, 75);
            double lon = Fx.uni(rng, 0, Math.PI * 2);
            double speed = Fx.uni(rng, 0.02, 0.05) * (rng.nextBoolean() ? 1 : -1);
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks + 2) return false;
                double la = Math.toRadians(lat);
                double lo = lon + tt * speed;
                double r = radius - 0.7;
                double vis = Fx.clamp((tt * 3.0 - lat) / 12.0) * (1 - Fx.smooth((tt - (ticks - 25)) / 20.0));
                p.pos(x + r * Math.cos(la) * Math.cos(lo), gy + r * Math.sin(la),
                    z + r * Math.cos(la) * Math.sin(lo)).color(0.15, 0.95, 1.0)
                    .look(0.55, (0.6 + 0.4 * Math.sin(tt * 0.25 + lon * 3)) * vis, 1.0);
                return true;
            }, rng);
        }
        // ring on the ground at the dome's edge
        for (int i = 0; i < 64; i++) {
            double a = Math.PI * 2 * i / 64.0;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                p.pos(x + Math.cos(a) * radius, gy + 0.2, z + Math.sin(a) * radius)
                    .color(0.1, 0.85, 0.95)
                    .look(0.9, 0.85 * Fx.env(tt, 0, 10, ticks - 20, 20), 1.0);
                return true;
            }, rng);
        }
    }

    /** A line of flashes racing forward along the yaw, smoke rising beside it and glowing scars left on the ground. */
    static void judgment(double x, double gy, double z, double yaw, double len, Random rng) {
        double fy = Math.toRadians(yaw);
        double fx = -Math.sin(fy), fz = Math.cos(fy);
        // One flash every 1.3 blocks; a length under 1 adds only the closing dust ring.
        for (double d = 1.0; d <= len; d += 1.3) {
            double px = x + fx * d, pz = z + fz * d;
            // The flashes sweep forward at 4 blocks per tick.
            double delay = d * 0.25;
            // flash along the line
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > delay + 30) return false;
                double rise = (tt - delay) / 25.0;
                p.pos(px, gy + 1, pz).color(Fx.mix(Fx.rgb(0.9, 1.0, 1.0), Fx.rgb(0.1, 0.8, 0.95), Fx.clamp(rise)))
                    .look(1.5 + 3.5 * Fx.smooth(rise * 3), tt >= delay ? 1 - Fx.smooth(rise) : 0, 1.0);
                return true;
            }, rng);
            // smoke rising beside the line
            for (int s = 0; s < 2; s++) {
                double side = Fx.uni(rng, -2.2, 2.2);
                double peak = Fx.uni(rng, 8, 18);
                Fx.add(Fx.puff(s), (tt, p) -> {
                    if (tt > delay + 100) return false;
                    double grow = Fx.clamp((tt - delay) / 100.0);
                    // (-fz, fx) is the sideways direction, so side moves smoke off the line.
                    p.pos(px - fz * side, gy + 1 + peak * Math.sqrt(grow), pz + fx * side)
                        .color(Fx.mix(Fx.rgb(0.15, 0.12, 0.16), Fx.rgb(0.4, 0.4, 0.42), grow))
                        .look(2.2 + 3.0 * grow, tt >= delay ? 0.85 * (1 - grow) : 0, 0);
                    return true;
                }, rng);
            }
            // glowing scars left on the ground
            for (int s = 0; s < 2; s++) {
                double side = Fx.uni(rng, -1.5, 1.5);
                Fx.add(Fx.glow(), (tt, p) -> {
                    if (tt > 220) return false;
                    p.pos(px - fz * side, gy + 0.15, pz + fx * side).color(0.15, 0.9, 1.0)
                        .look(0.5, (0.6 + 0.3 * Math.sin(tt * 0.2 + side)) * Fx.env(tt, delay, 3, 150, 70), 1.0);
                    return true;
                }, rng);
            }
        }
        // dust ring around the middle of the line
        ring(x + fx * len * 0.5, gy, z + fz * len * 0.5, len * 1.2, 60, Fx.rgb(0.3, 0.28, 0.32), rng);
    }

    /** A sagging chain between two entities; when the second one is the local player, it is pulled
     *  toward the first. */
    static void chain(int link, int mark, int ticks, Random rng) {
        int coils = 36;
        for (int i = 0; i <= coils; i++) {
            double f = i / (double) coils;
            // every third link is bright, the rest dark
            boolean bright = (i % 3 == 0);
            Fx.add(Fx.glow(), (tt, s) -> {
                if (tt > ticks) return false;
                ClientLevel lvl = Minecraft.getInstance().level;
                Entity a = lvl == null ? null : lvl.getEntity(link);
                Entity b = lvl == null ? null : lvl.getEntity(mark);
                // If either entity is missing the link hides but stays until the duration ends, so
                // the chain reappears when both come back.
                if (a == null || b == null) { s.hide(); return tt < ticks; }
                Vec3 pa = a.position().add(0, a.getBbHeight() * 0.65, 0);
                Vec3 pb = b.position().add(0, b.getBbHeight() * 0.5, 0);
                double dist = pa.distanceTo(pb);
                // the chain sags in the middle, deeper the longer it is, and sways over time
                double slack = Math.sin(Math.PI * f) * dist * 0.06 * (0.5 + 0.5 * Math.cos(tt * 0.15));
                double sway = Math.sin(tt * 0.9 + f * 12) * 0.12;
                Vec3 pos = pa.add(pb.subtract(pa).scale(f))
                    .add(sway, -slack, -sway);
                // chain extends from the first entity over a few ticks
                float grow = (float) Fx.clamp(tt / 6.0 - f * 0.5);
                if (bright) {
                    s.pos(pos.x, pos.y, pos.z).color(0.2, 0.95, 1.0)
                        .look(0.32, grow * Fx.env(tt, 0, 1, ticks - 6, 6), 1.0);
                } else {
                    s.pos(pos.x, pos.y, pos.z).color(0.05, 0.02, 0.08)
                        .look(0.5, grow * Fx.env(tt, 0, 1, ticks - 6, 6), 1.0);
                }
                return true;
            }, rng);
        }
        // when the bound being is the viewer, the tether tugs you toward it
        LocalPlayer viewer = Minecraft.getInstance().player;
        // The pull is only added on the client whose player is the second entity.
        if (viewer != null && viewer.getId() == mark) {
            ClientEffects.addForce((tt, pl) -> {
                if (tt > ticks) return false;
                ClientLevel lvl = Minecraft.getInstance().level;
                Entity a = lvl == null ? null : lvl.getEntity(link);
                // Unlike the visuals, the pull ends for good once the first entity is gone.
                if (a == null) return false;
                Vec3 pull = a.position().subtract(pl.position());
                double dd = pull.length();
                // Within 3 blocks no pull is applied; beyond that a fixed push of 0.075 per tick
                // toward the first entity.
                if (dd > 3.0) ClientEffects.addVelocity(pl, pull.scale(0.075 / dd), 0.7);
                return true;
            });
        }
    }

    // ---------------- support ----------------

    /** A flash with a wider halo, both fading over the duration. */
    static void burst(double x, double y, double z, double radius, float[] col, int ticks, Random rng) {
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > ticks) return false;
            double gr = Fx.smooth(tt / 3.0);
            // ticks must be positive; zero gives a division by zero.
            p.pos(x, y, z).color(col).look(radius * gr, 1 - Fx.smooth((double) tt / ticks), 1.0);
            return true;
        }, rng);
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > ticks) return false;
            double gr = Fx.smooth(tt / 4.0);
            p.pos(x, y, z).color(col).look(radius * 2.4 * gr, 0.6 * (1 - Fx.smooth((double) tt / ticks)), 1.0);
            return true;
        }, rng);
    }

    /** A bolt travelling from one point to another at the given speed, with a short trail of beads. */
    static void bolt(double x, double y, double z, double x2, double y2, double z2, double speed, Random rng) {
        double len = Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y) + (z2 - z) * (z2 - z));
        // Travel time in ticks, at least 1 so a zero-length bolt does not divide by zero.
        double dur = Math.max(1, len / speed);
        for (int i = 0; i < 7; i++) {
            int trailN = i;
            // Each trail bead follows the head 0.35 ticks later and is hidden until its delay
            // passes.
            double lag = trailN * 0.35;
            Fx.add(Fx.glow(), (tt, p) -> {
                double f = (tt - lag) / dur;
                if (f > 1.05) return false;
                if (f < 0) { p.hide(); return true; }
                f = Math.min(1, f);
                p.pos(Fx.lerp(x, x2, f), Fx.lerp(y, y2, f), Fx.lerp(z, z2, f))
                    .color(0.45, 1.0, 0.55)
                    .look(trailN == 0 ? 0.5 : 0.42 - trailN * 0.045, trailN == 0 ? 1.0 : 0.8 - trailN * 0.1, 1.0);
                return true;
            }, rng);
        }
        // soft halo travelling with the head
        Fx.add(Fx.halo(), (tt, p) -> {
            double f = tt / dur;
            if (f > 1.0) return false;
            p.pos(Fx.lerp(x, x2, f), Fx.lerp(y, y2, f), Fx.lerp(z, z2, f))
                .color(0.3, 1.0, 0.45).look(1.3, 0.55, 1.0);
            return true;
        }, rng);
        // flash at the start point
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > 3) return false;
            p.pos(x, y, z).color(0.7, 1.0, 0.75).look(0.6, 1 - tt / 3.0, 1.0);
            return true;
        }, rng);
    }

    // ---------------- management ----------------

    /** The great target: three counter-rotating crimson rings and a thickening red column. */
    static void bigTarget(double x, double gy, double z, int ticks, double radius, Random rng) {
        // Reticle bead count grows with radius, at least 60.
        int reticle = (int) Math.max(60, radius * 1.6);
        // three counter-rotating targeting rings
        for (int ring = 0; ring < 3; ring++) {
            // Rings shrink by a third each: radius, 0.67 and 0.34 of it; the inner ones have fewer
            // beads.
            double r = radius * (1 - ring * 0.33);
            int n = (int) (reticle * (1 - ring * 0.3));
            double spin = ring % 2 == 0 ? 1 : -1;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n;
                int ringIndex = ring;
                Fx.add(Fx.glow(), (tt, p) -> {
                    if (tt > ticks) return false;
                    double a = a0 + spin * tt * 0.004 * (ringIndex + 1);
                    double pulse = 0.55 + 0.35 * Math.sin(tt * (0.15 + 0.25 * tt / ticks) + a0 * 3);
                    p.pos(x + Math.cos(a) * r, gy + 0.6, z + Math.sin(a) * r).color(1.0, 0.1, 0.06)
                        .look(ringIndex == 0 ? 2.4 : 1.6, pulse * Fx.env(tt, ringIndex * 8, 10, ticks - 3, 3), 1.0);
                    return true;
                }, rng);
            }
        }
        // column thickening over the last 100 ticks
        for (int i = 0; i < 90; i++) {
            double h = gy + i * 4;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                // Thickness stays at 1.2 until 100 ticks before the end, then grows to 3.7.
                double thick = 1.2 + 2.5 * Fx.smooth((tt - (ticks - 100)) / 100.0);
                p.pos(x, h, z).color(1.0, 0.15, 0.1)
                    .look(thick, 0.75 * Fx.env(tt, 0, 10, ticks - 2, 2), 1.0);
                return true;
            }, rng);
        }
    }

    /** A huge beam column from {@code bottom} up to 420 blocks above the ground, a nova at its foot,
     *  a shockwave racing outward up to {@code shockR}, and a rising dust plume. */
    static void megaBeam(double x, double gy, double z, int ticks, double shockR, double bottom, Random rng) {
        // Top is fixed 420 blocks above the ground regardless of the bottom argument.
        double top = gy + 420;
        int beads = 80;
        for (int i = 0; i <= beads; i++) {
            double y = bottom + i * (top - bottom) / beads;
            int slot = i;
            // core column, narrowing as it fades out
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > 110) return false;
                double flick = 1 + 0.06 * Math.sin(tt * 2.1 + slot);
                p.pos(x, y, z).color(0.9, 0.97, 1.0)
                    .look(70 * flick * (1 - 0.9 * Fx.smooth((tt - 85) / 20.0)), 0.55 * Fx.env(tt, 0, 2, 90, 18), 1.0);
                return true;
            }, rng);
            // cool corona
            if (slot % 2 == 0) {
                Fx.add(Fx.halo(), (tt, p) -> {
                    if (tt > 110) return false;
                    p.pos(x, y, z).color(0.35, 0.7, 1.0)
                        .look(150.0, 0.35 * Fx.env(tt, 0, 4, 85, 22), 1.0);
                    return true;
                }, rng);
            }
        }
        // white nova at the ground
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > 150) return false;
            p.pos(x, gy + 10, z).color(Fx.mix(Fx.rgb(0.9, 0.97, 1.0), Fx.heat(0.6), Fx.smooth(tt / 120.0)))
                .look(220.0 * Fx.smooth(tt / 6.0), 0.85 * Fx.env(tt, 0, 2, 70, 75), 1.0);
            return true;
        }, rng);
        // shockwave racing outward along the ground
        for (int i = 0; i < 240; i++) {
            double a = Math.PI * 2 * i / 240.0 + Fx.uni(rng, -0.01, 0.01);
            double h = Fx.uni(rng, 0, 8);
            double sz = Fx.uni(rng, 0.8, 1.2);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > ticks) return false;
                // The wave starts 80 blocks out and moves 4 blocks per tick; beyond shockR it is
                // hidden and fades over its last 30%.
                double r = 80 + tt * 4.0;
                if (r > shockR) { p.hide(); return true; }
                double fade = 1 - Fx.smooth((r - shockR * 0.7) / (shockR * 0.3));
                p.pos(x + Math.cos(a) * r, gy + 2 + h + r * 0.02, z + Math.sin(a) * r)
                    .color(0.62, 0.58, 0.54)
                    .look((14 + r * 0.03) * sz, 0.8 * fade * Fx.env(tt, 0, 3, ticks, 1), 0);
                return true;
            }, rng);
        }
        // rising dust plume
        for (int i = 0; i < 70; i++) {
            double a = Fx.uni(rng, 0, Math.PI * 2);
            double rr = Fx.uni(rng, 0, 40);
            double phase = rng.nextDouble();
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > ticks + 200) return false;
                double climb = (phase + tt / 160.0) % 1.0;
                p.pos(x + Math.cos(a) * rr * (1 + climb), gy + 5 + climb * 160, z + Math.sin(a) * rr * (1 + climb))
                    .color(Fx.mix(Fx.rgb(0.25, 0.22, 0.20), Fx.rgb(0.5, 0.5, 0.52), climb))
                    .look(18 + 30 * climb, 0.7 * Fx.env(tt, 80, 40, ticks + 120, 80) * (1 - climb), 0);
                p.snap = climb < 0.02;
                return true;
            }, rng);
        }
    }

    /** A swirling portal: petals spiralling inward, a breathing core and halo, a fading column of light,
     *  rising sparks, a circling floor ring and mist drifting inward. {@code home} gives it a warm tint. */
    static void portal(double x, double gy, double z, int ticks, boolean home, Random rng) {
        float[] rim = home ? Fx.rgb(1.0, 0.9, 0.6) : Fx.rgb(0.75, 0.9, 1.0);
        // petals spiralling in toward the centre
        for (int i = 0; i < 70; i++) {
            double phase = rng.nextDouble();
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            double h = Fx.uni(rng, 0.15, 0.55);
            double sz = Fx.uni(rng, 0.5, 0.9);
            boolean core = i % 3 == 0;
            float[] col = core ? Fx.rgb(1.0, 1.0, 1.0) : Fx.mix(rim, Fx.rgb(1.0, 1.0, 1.0), Fx.uni(rng, 0, 0.6));
            Fx.add(core ? Fx.glow() : Fx.puff(i), (tt, p) -> {
                if (tt > ticks) return false;
                // Petals loop every 70 ticks, spiralling inward from radius 1.85 to 0.15.
                double curl = (phase + tt / 70.0) % 1.0;
                double r = 1.7 * (1 - curl) + 0.15;
                double a = a0 + curl * 7.5 + tt * 0.02;
                p.pos(x + Math.cos(a) * r, gy + h + curl * 0.25, z + Math.sin(a) * r).color(col)
                    .look(sz * (0.6 + 0.6 * (1 - curl)),
                        0.75 * Fx.smooth(curl / 0.15) * (1 - Fx.smooth((curl - 0.8) / 0.2))
                            * Fx.env(tt, 0, 8, ticks - 10, 10), core ? 1.0 : 0.6);
                p.snap = curl < 0.03;
                p.spin = 0.08f;
                return true;
            }, rng);
        }
        // breathing white core
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > ticks) return false;
            double breathe = 2.0 + 0.3 * Math.sin(tt * 0.3);
            p.pos(x, gy + 0.4, z).color(1.0, 1.0, 1.0)
                .look(breathe, 0.9 * Fx.env(tt, 0, 8, ticks - 10, 10), 1.0);
            return true;
        }, rng);
        // tinted halo
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > ticks) return false;
            p.pos(x, gy + 0.5, z).color(rim).look(4.5 + 0.4 * Math.sin(tt * 0.21), 0.55 * Fx.env(tt, 0, 8, ticks - 10, 10), 1.0);
            return true;
        }, rng);
        // column of light fading toward the top
        for (int col = 0; col < 30; col++) {
            double h = gy + 0.5 + col * 1.4;
            double fade = 1 - col / 30.0;
            int slot = col;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                double flick = 0.85 + 0.15 * Math.sin(tt * 0.4 + slot * 0.7);
                p.pos(x, h, z).color(Fx.mix(Fx.rgb(1.0, 1.0, 1.0), rim, 0.4))
                    .look(1.2 * flick, 0.55 * fade * Fx.env(tt, 0, 8, ticks - 10, 10), 1.0);
                return true;
            }, rng);
        }
        // fireflies rising
        for (int i = 0; i < 34; i++) {
            double phase = rng.nextDouble();
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                double climb = (phase + tt / 60.0) % 1.0;
                double a = a0 + climb * 6.0;
                double r = 0.6 + 0.9 * climb;
                p.pos(x + Math.cos(a) * r, gy + 0.4 + climb * 9, z + Math.sin(a) * r)
                    .color(1.0, 0.88, 0.45)
                    .look(0.22, (1 - climb) * Fx.env(tt, 0, 8, ticks - 10, 10), 1.0);
                p.snap = climb < 0.03;
                return true;
            }, rng);
        }
        // slowly rotating ring on the floor
        for (int i = 0; i < 24; i++) {
            double a0 = Math.PI * 2 * i / 24.0;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                double aa = a0 + tt * 0.012;
                p.pos(x + Math.cos(aa) * 2.2, gy + 0.15, z + Math.sin(aa) * 2.2)
                    .color(rim).look(0.35, 0.7 * Fx.env(tt, 0, 8, ticks - 10, 10), 1.0);
                return true;
            }, rng);
        }
        // mist drifting inward toward the portal
        for (int i = 0; i < 14; i++) {
            double phase = rng.nextDouble();
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > ticks) return false;
                double t = (phase + tt / 90.0) % 1.0;
                double r = 5.5 * (1 - t) + 1.5;
                double a = a0 + t * 2.0;
                p.pos(x + Math.cos(a) * r, gy + 0.4 + t * 1.2, z + Math.sin(a) * r)
                    .color(0.97, 0.98, 1.0)
                    .look(1.6 - 0.6 * t, 0.45 * Fx.smooth(t / 0.2) * (1 - Fx.smooth((t - 0.75) / 0.25))
                        * Fx.env(tt, 0, 8, ticks - 10, 10), 0.4);
                p.snap = t < 0.03;
                return true;
            }, rng);
        }
    }

    /** Streams of light gather from the eight surrounding blocks into an orb above the centre,
     *  which swells and then fades, with a pale dust ring on the ground. */
    static void gateOpen(double x, double gy, double z, Random rng) {
        int build = 62;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                double sx = x + dx, sz = z + dz, sy = gy + 0.65;
                for (int i = 0; i < 12; i++) {
                    // f runs 0..1 from the outer block to the orb; the stream lights from out to
                    // in over 20 ticks.
                    double f = i / 11.0;
                    Fx.add(Fx.glow(), (tt, p) -> {
                        if (tt > build) return false;
                        // beads light up in turn from the outer block toward the orb
                        double grow = Fx.smooth((tt - f * 20.0) / 8.0);
                        p.pos(Fx.lerp(sx, x, f), Fx.lerp(sy, gy + 2.6, f), Fx.lerp(sz, z, f)).color(0.75, 0.92, 1.0)
                            .look(0.28, 0.9 * grow * (1 - Fx.smooth((tt - 56) / 6.0)), 1.0);
                        return true;
                    }, rng);
                }
            }
        }
        // the orb where the streams meet
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > build + 10) return false;
            p.pos(x, gy + 2.6, z).color(1.0, 1.0, 1.0)
                .look(0.5 + 3.5 * Fx.smooth((tt - 15) / 45.0) + 0.3 * Math.sin(tt * 0.8),
                    Fx.env(tt, 10, 10, build, 10), 1.0);
            return true;
        }, rng);
        ring(x, gy + 0.2, z, 12.0, 40, Fx.rgb(0.85, 0.93, 1.0), rng);
    }

    /** Sparks rising around a point, with a light camera shake. */
    static void rise(double x, double gy, double z, Random rng) {
        for (int i = 0; i < 40; i++) {
            double a = Fx.uni(rng, 0, Math.PI * 2);
            double r = Fx.uni(rng, 0.3, 1.8);
            double sp = Fx.uni(rng, 0.5, 1.2);
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > 30) return false;
                p.pos(x + Math.cos(a) * r, gy + tt * sp, z + Math.sin(a) * r)
                    .color(1.0, 0.95, 0.8).look(0.3, 1 - tt / 30.0, 1.0);
                return true;
            }, rng);
        }
        ClientEffects.shake(0.4f);
    }

    /** A warm column of light with a halo at its foot and a dust ring. */
    static void godLight(double x, double gy, double z, int ticks, Random rng) {
        for (int i = 0; i < 50; i++) {
            double h = gy + i * 3;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > ticks) return false;
                double thr = 6.0 + 1.5 * Math.sin(tt * 0.3 + h);
                p.pos(x, h, z).color(1.0, 0.92, 0.6)
                    .look(thr, 0.6 * Fx.env(tt, 0, 10, ticks - 20, 20), 1.0);
                return true;
            }, rng);
        }
        Fx.add(Fx.halo(), (tt, p) -> {
            if (tt > ticks) return false;
            p.pos(x, gy + 1, z).color(1.0, 0.9, 0.55)
                .look(22.0, 0.6 * Fx.env(tt, 0, 10, ticks - 20, 20), 1.0);
            return true;
        }, rng);
        ring(x, gy, z, 30.0, 50, Fx.rgb(1.0, 0.9, 0.6), rng);
    }

    /** A short column of light with a burst at its base. */
    static void pillar(double x, double gy, double z, float[] col, Random rng) {
        for (int i = 0; i < 16; i++) {
            double h = gy + i * 2;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > 16) return false;
                p.pos(x, h, z).color(col).look(2.6 * (1 - tt / 20.0), 1 - tt / 16.0, 1.0);
                return true;
            }, rng);
        }
        burst(x, gy + 0.5, z, 3.0, col, 14, rng);
    }

    /** A tear in reality, drawn by {@link RealityTear}. */
    static void rift(double x, double y, double z, int ticks, double dirX, double dirZ,
                     double halfSpan, Random rng) {
        RealityTear.play(x, y, z, ticks, dirX, dirZ, halfSpan, rng);
    }

    /** A comet flying from one point to another, accelerating as it goes, with a glowing head,
     *  a fading tail and smoke puffs left along its path. */
    static void comet(double x1, double y1, double z1, double x2, double y2, double z2,
                      double dur, float[] col, double radius, Random rng) {
        // straight path between the two points, eased to start slow and end fast
        DoubleFunction<double[]> curve = t -> {
            // Exponent 1.6 eases the path: slow at the start and faster toward the end, e.g. half
            // the time covers about 33% of the way.
            double u = Math.pow(Fx.clamp(t / dur), 1.6);
            return new double[]{Fx.lerp(x1, x2, u), Fx.lerp(y1, y2, u), Fx.lerp(z1, z2, u)};
        };
        // head: a halo plus two glows
        for (int c = 0; c < 3; c++) {
            final int comaIdx = c;
            Fx.add(c == 0 ? Fx.halo() : Fx.glow(), (tt, p) -> {
                if (tt > dur) return false;
                double[] q = curve.apply(tt);
                p.pos(q[0], q[1], q[2]).color(comaIdx == 2 ? Fx.rgb(1.0, 1.0, 0.9)
                        : Fx.mix(col, Fx.rgb(1.0, 0.7, 0.3), 0.5))
                    .look(radius * (comaIdx == 0 ? 3.2 : comaIdx == 1 ? 2.4 : 1.4),
                        comaIdx == 0 ? 0.45 : 0.5, 1.0);
                return true;
            }, rng);
        }
        // tail of beads lagging behind the head
        for (int i = 1; i < 26; i++) {
            double lag = i * 0.45;
            double age = 1.0 - i / 26.0;
            Fx.add(Fx.glow(), (tt, p) -> {
                double t = tt - lag;
                if (t > dur) return false;
                if (t < 0) { p.hide(); return true; }
                double[] q = curve.apply(t);
                p.pos(q[0], q[1], q[2])
                    .color(Fx.mix(Fx.rgb(1.0, 0.95, 0.75), col, 1 - age))
                    .look(radius * (0.4 + 1.6 * age), 0.75 * age, 1.0);
                p.spin = 0.2f;
                return true;
            }, rng);
        }
        // smoke puffs left along the path as it flies
        for (int i = 0; i < 34; i++) {
            // Puffs are dropped at even times along the flight; each is hidden until its drop
            // time.
            double t0 = dur * i / 34.0;
            double life = Fx.uni(rng, 22, 40);
            double drift = Fx.uni(rng, 0.01, 0.04);
            double[] sp = curve.apply(t0);
            double jitterX = Fx.uni(rng, -0.5, 0.5) * radius;
            double jitterY = Fx.uni(rng, -0.5, 0.5) * radius;
            double jitterZ = Fx.uni(rng, -0.5, 0.5) * radius;
            Fx.add(Fx.puff(i), (tt, p) -> {
                double age = tt - t0;
                if (age > life) return false;
                if (age < 0) { p.hide(); return true; }
                double u = age / life;
                // Each puff stays at the point on the path where it was dropped and drifts slowly
                // upward.
                p.pos(sp[0] + jitterX, sp[1] + jitterY + drift * age, sp[2] + jitterZ)
                    .color(Fx.mix(Fx.heat(1 - u * 2), Fx.rgb(0.35, 0.32, 0.36), Fx.smooth(u * 2.5)))
                    .look(radius * (0.9 + 1.6 * u), 0.7 * (1 - u), u < 0.25 ? 1.0 : 0.2);
                p.snap = age < 1;
                p.spin = 0.04f;
                return true;
            }, rng);
        }
    }

    /**
     * A giant black hole: it grows over the first 240 ticks with layered glows, a tilted accretion
     * disk, polar jets and dust drawn in from below, pulls players within 4500 blocks, and at the
     * end of the duration shrinks away in a huge flash.
     */
    static void megaHole(double x, double gy, double z, int ticks, Random rng) {
        int peak = ticks;
        int life = peak + 20; // lifetime: the collapse plays out 20 ticks past the duration
        // Growth factor: eases in over 240 ticks and falls back to 0 over the 14 ticks after peak;
        // it scales the jets and the pull.
        IntToDoubleFunction grow = tt -> Fx.smooth(tt / 240.0) * (1 - Fx.smooth((tt - peak) / 14.0));
        // Core radius in blocks: 3 at the start rising to 12 by tick 240, then collapsing to 0
        // over 14 ticks after peak. Everything in the scene scales with it.
        IntToDoubleFunction core = tt -> (3.0 + 9.0 * Fx.smooth(tt / 240.0)) * (1 - Fx.smooth((tt - peak) / 14.0));
        // three layered glows behind the hole: {size, alpha, r, g, b, offset toward viewer}
        double[][] glows = {{2.6, 0.95, 1.0, 0.82, 0.55, -0.30}, {6.5, 0.35, 0.55, 0.30, 1.0, -1.0},
                            {16.0, 0.16, 0.35, 0.45, 1.0, -2.0}};
        for (double[] glow : glows) {
            Fx.add(Fx.halo(), (tt, p) -> {
                if (tt > life) return false;
                double rr = core.applyAsDouble(tt);
                // The offset in glow[5] is negative, so each glow is pushed away from the viewer
                // behind the core, more so as the core grows; e.g. rr = 12 puts the widest glow
                // 9.6 blocks behind.
                Vec3 pos = towardViewer(x, gy, z, glow[5] * rr * 0.4);
                p.pos(pos.x, pos.y, pos.z).color(glow[2], glow[3], glow[4])
                    .look(rr * glow[0] * 2.0 * (1 + 0.05 * Math.sin(tt * 0.3 + glow[0])), glow[1], 1.0);
                return true;
            }, rng);
        }
        // accretion disk, far half (drawn before the core)
        double tilt = Math.toRadians(Fx.uni(rng, 12, 24));
        double yaw = Fx.uni(rng, 0, Math.PI * 2);
        // Far half first, then jets, dust and core, then the near half, so the black core covers
        // the far side of the disk.
        megaDisk(x, gy, z, life, core, tilt, yaw, false, rng);
        // jets along the disk's axis
        for (int i = 0; i < 40; i++) {
            double ph = rng.nextDouble();
            double sign = (i % 2 == 0) ? 1 : -1;
            Fx.add(Fx.glow(), (tt, p) -> {
                if (tt > life) return false;
                double rr = core.applyAsDouble(tt);
                double climb = (ph + tt / 30.0) % 1.0;
                double h = sign * (rr * 1.1 + climb * rr * 9.0);
                // (ax, cos tilt, az) is the disk's normal after the tilt about x and the turn by
                // yaw, so the jets leave along the disk's axis; sign picks the upper or lower jet.
                double ax = -Math.sin(tilt) * Math.sin(yaw);
                double az = Math.sin(tilt) * Math.cos(yaw);
                p.pos(x + ax * h, gy + h * Math.cos(tilt), z + az * h).color(0.6, 0.75, 1.0)
                    .look(rr * (0.9 - 0.6 * climb), 0.6 * (1 - climb) * grow.applyAsDouble(tt), 1.0);
                p.snap = climb < 0.04;
                return true;
            }, rng);
        }
        // dust drawn up from below, spiralling inward
        for (int i = 0; i < 220; i++) {
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            double r0 = Fx.uni(rng, 1.5, 11);
            double h0 = Fx.uni(rng, -5.2, -4.0);
            double ph = rng.nextDouble();
            float[] col = rng.nextBoolean() ? Fx.rgb(0.42, 0.33, 0.25) : Fx.rgb(0.36, 0.34, 0.33);
            Fx.add(Fx.puff(i), (tt, p) -> {
                if (tt > life) return false;
                double rr = core.applyAsDouble(tt);
                double rising = (ph + tt / 70.0) % 1.0;
                double a = a0 + rising * 3.0;
                double r = r0 * rr * (1 - rising * rising);
                double gy2 = gy + h0 * rr * (1 - rising * rising);
                p.pos(x + Math.cos(a) * r, gy2, z + Math.sin(a) * r)
                    .color(col)
                    .look(rr * (0.55 * (1 - rising) + 0.1), 0.85 * Fx.smooth(rising / 0.1)
                        * (1 - Fx.smooth((rising - 0.85) / 0.15)), 0);
                p.snap = rising < 0.03;
                return true;
            }, rng);
        }
        // the black core
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > life) return false;
            double rr = core.applyAsDouble(tt);
            // The core is pulled toward the viewer by 0.6 of its radius so it sits in front of the
            // glows and the far half of the disk.
            Vec3 pos = towardViewer(x, gy, z, rr * 0.6);
            p.pos(pos.x, pos.y, pos.z).color(0.0, 0.0, 0.0).look(rr * 2.5 * (1 + 0.02 * Math.sin(tt * 0.5)), 1.0, 1.0);
            return true;
        }, rng);
        // accretion disk, near half (drawn after the core)
        megaDisk(x, gy, z, life, core, tilt, yaw, true, rng);
        // flash when the hole collapses
        Fx.add(Fx.glow(), (tt, p) -> {
            if (tt > life + 30) return false;
            double flash = (tt - peak) / 30.0;
            p.pos(x, gy, z).color(0.9, 0.85, 1.0)
                .look(160 * Fx.smooth(flash * 3), tt >= peak ? 1 - Fx.smooth(flash) : 0, 1.0);
            return true;
        }, rng);
        // the pull: grows with the hole and reaches players up to 4500 blocks away
        ClientEffects.addForce((tt, pl) -> {
            // The pull ends at peak, while the visuals run on 20 more ticks for the collapse.
            if (tt > peak) return false;
            Vec3 hole = new Vec3(x, gy, z);
            double d = hole.distanceTo(pl.position().add(0, 1, 0));
            // Players beyond 4500 blocks are skipped but the force stays registered (returns true)
            // until peak.
            if (d > 4500) return true;
            double g = grow.applyAsDouble(tt);
            // Strength is about 0.51 per tick at the hole (d = 0) and falls toward a floor of
            // 0.012, e.g. d = 80 gives 0.112, all multiplied by the growth factor.
            double strength = (0.012 + 10.0 / (d + 20.0)) * g;
            ClientEffects.blackHolePull(pl, hole, strength, 40 + 180 * g, 2.6);
            return true;
        });
    }

    /** One half of the giant hole's accretion disk, scaled with the core; {@code front} picks the half
     *  facing the viewer. */
    private static void megaDisk(double x, double gy, double z, int life, IntToDoubleFunction core,
                                 double tilt, double yaw, boolean front, Random rng) {
        for (int i = 0; i < 220; i++) {
            double r0 = Fx.uni(rng, 1.25, 5.0);
            double a0 = Fx.uni(rng, 0, Math.PI * 2);
            double sz = Fx.uni(rng, 0.25, 0.5);
            boolean glow = i % 3 == 0;
            Fx.add(glow ? Fx.glow() : Fx.puff(i), (tt, p) -> {
                if (tt > life) return false;
                double rr = core.applyAsDouble(tt);
                // Once the core has shrunk to almost nothing the disk is hidden instead of drawn
                // as a dot at the centre, but the particle is kept until tt exceeds life.
                if (rr < 0.05) { p.hide(); return true; }
                double span = 3.75;
                // Same wrap as holeDisk on a smaller scale: radius drifts inward 0.006 per tick
                // and wraps into [1.25, 5.0), in units that are later scaled by the core size rr.
                double r = 1.25 + Math.floorMod((long) ((r0 - 1.25 - tt * 0.006) * 1000), (long) (span * 1000)) / 1000.0;
                double a = a0 + tt * 0.55 / Math.pow(r, 1.3);
                double lx = r * rr * Math.cos(a), lz = r * rr * Math.sin(a);
                double y = -lz * Math.sin(tilt), z2 = lz * Math.cos(tilt);
                double ox = lx * Math.cos(yaw) - z2 * Math.sin(yaw);
                double oz = lx * Math.sin(yaw) + z2 * Math.cos(yaw);
                if (nearSide(x, gy, z, ox, y, oz) != front) {
                    p.pos(x + ox, gy + y, z + oz).hide();
                    return true;
                }
                double heat = Fx.clamp(1.15 - (r - 1.25) / 3.6);
                double skin = Fx.smooth((r - 1.27) / 0.25);
                p.pos(x + ox, gy + y, z + oz).color(Fx.heat(0.25 + heat * 0.75))
                    .look((sz + 0.12 * r) * rr, 0.9 * skin, 1.0);
                // Snap at the outer edge so the wrap from 1.25 back to 5.0 does not smear a sprite
                // across the disk.
                p.snap = r > 4.9;
                p.spin = 0.04f;
                return true;
            }, rng);
        }
    }
}
