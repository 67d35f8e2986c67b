package com.telrelin.client.fx;

import java.util.Random;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Procedural effects built from billboard particles. Every structure is composed of many
 * particles blended by alpha; the shared sprites below supply the shapes, while colour and
 * envelope come from code.
 */
public final class Fx {

    /** Core falloff sprite, used by nearly everything. */
    public static FabricSpriteSet glowSet;
    /** Soft halo for bloom passes. */
    public static FabricSpriteSet haloSet;
    /** Smoke puff sprites, selected per particle. */
    public static FabricSpriteSet puffSet;
    /** Ray sprites for tears and reveals; optional, falls back to the glow sprite. */
    public static FabricSpriteSet raySet;

    /**
     * Assumes glowSet was assigned; ready() is the check before any use.
     */
    public static TextureAtlasSprite glow() { return glowSet.getSprites().get(0); }
    public static TextureAtlasSprite halo() { return haloSet.getSprites().get(0); }
    /**
     * floorMod wraps any index, negatives included, into the sprite list.
     */
    public static TextureAtlasSprite puff(int i) {
        var l = puffSet.getSprites();
        return l.get(Math.floorMod(i, l.size()));
    }
    public static TextureAtlasSprite ray(int i) {
        // raySet is the only optional set; without it rays draw with the glow sprite.
        if (raySet == null) return glow();
        var l = raySet.getSprites();
        return l.get(Math.floorMod(i, l.size()));
    }

    private Fx() { }

    /** All three required sprite sets, and a level to spawn into, are present? */
    public static boolean ready() { return glowSet != null && haloSet != null && puffSet != null
            && Minecraft.getInstance().level != null; }

    /** Submit a motion-driven particle with a random initial spin. The starting position is a
     *  placeholder; the motion sets the real position before the particle is shown. */
    public static void add(TextureAtlasSprite sprite, FxParticle.Motion motion, Random rng) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Spawned far below the world as a placeholder; FxParticle's constructor runs the motion
        // once and moves it before the first frame.
        Minecraft.getInstance().particleEngine.add(
                new FxParticle(level, 0, -1000, 0, sprite, motion, rng.nextFloat() * 6.283F));
    }

    /** As above, but without a random initial spin, so the sprite stays upright. */
    public static void addUpright(TextureAtlasSprite sprite, FxParticle.Motion motion) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) Minecraft.getInstance().particleEngine.add(
                new FxParticle(level, 0, -1000, 0, sprite, motion, 0));
    }

    // -------- math helpers, GLSL-style names --------

    public static double clamp(double x) { return Math.max(0, Math.min(1, x)); }
    /**
     * Clamped Hermite smoothstep: 0 below 0, 1 above 1, with zero slope at both ends, so ramps
     * ease in and out.
     */
    public static double smooth(double x) { x = clamp(x); return x * x * (3 - 2 * x); }
    public static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /** Uniform in [a, b]. */
    public static double uni(Random r, double a, double b) { return a + (b - a) * r.nextDouble(); }

    /** Envelope: fades in from {@code in} over {@code fin}, fades out from {@code out} over {@code fout}. */
    public static double env(double t, double in, double fin, double out, double fout) {
        // The 1e-6 floors keep a zero fade length from dividing by zero; a zero fade becomes a
        // hard step.
        return smooth((t - in) / Math.max(1e-6, fin)) * (1 - smooth((t - out) / Math.max(1e-6, fout)));
    }

    public static float[] mix(float[] a, float[] b, double t) {
        return new float[]{(float) lerp(a[0], b[0], t), (float) lerp(a[1], b[1], t), (float) lerp(a[2], b[2], t)};
    }

    public static float[] rgb(double r, double g, double b) { return new float[]{(float) r, (float) g, (float) b}; }

    // -------- the heat ramp --------

    private static final double[] HEAT_T = {1.00, 0.80, 0.62, 0.45, 0.30, 0.18, 0.08, 0.00};
    private static final float[][] HEAT_C = {
        {1.00f, 1.00f, 0.97f}, {1.00f, 0.95f, 0.70f}, {1.00f, 0.80f, 0.35f}, {1.00f, 0.55f, 0.15f},
        {0.90f, 0.30f, 0.07f}, {0.60f, 0.16f, 0.06f}, {0.40f, 0.17f, 0.10f}, {0.33f, 0.25f, 0.22f}
    };

    /** Temperature 0..1 → incandescent colour: white-hot → yellow → orange → red → char → ash. */
    public static float[] heat(double T) {
        T = clamp(T);
        for (int i = 0; i < HEAT_T.length - 1; i++) {
            // Finds the first segment whose lower bound is at or below T; e.g. T = 0.7 falls
            // between 0.80 and 0.62 at a fraction of 0.08/0.18 ≈ 0.44.
            if (T >= HEAT_T[i + 1]) {
                return mix(HEAT_C[i + 1], HEAT_C[i], (T - HEAT_T[i + 1]) / (HEAT_T[i] - HEAT_T[i + 1]));
            }
        }
        // Reached only if T is below the last breakpoint, which cannot happen after clamp while
        // the table ends at 0; kept as a fallback.
        return HEAT_C[HEAT_C.length - 1];
    }
}
