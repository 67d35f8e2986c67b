package com.telrelin.client.fx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The "fall into a black hole" cutscene, drawn as a GUI overlay from sprite sheets:
 *
 *   1. the falling tunnel fades in, with narration
 *   2. Earth and space images fall away past the camera
 *   3. the singularity frames take over near the end
 *   4. a white flash on impact, with "SINGULARITY" centred
 */
public final class WormholeScene {
    private WormholeScene() {}

    private static final Identifier GLOW = tex("glow");
    private static final Identifier EARTH = tex("earth");
    private static final Identifier SPACE = tex("space");
    // The falling-tunnel strip (24 frames, 6 columns) and the singularity strip (16 frames, 4 columns).
    private static final Identifier SING = tex("singularity");
    /**
     * Sprite sheets are laid out in TW x TH cells; the sheet height is rounded up to whole rows.
     */
    private static final int SCOLS = 4, SFRAMES = 16;
    private static final Identifier TUNNEL = tex("tunnel");
    private static final int TW = 512, TH = 288, TCOLS = 6, TFRAMES = 24;

    private static Identifier tex(String n) {
        return Identifier.fromNamespaceAndPath("chaos_mod", "textures/gui/cutscene/" + n + ".png");
    }

    private static long startNanos = -1;
    private static int length = 180;
    /**
     * Compared by identity in playing(); a respawn or world change yields a different player
     * object and ends the scene.
     */
    private static LocalPlayer subject; // the player who fell; the cut must never follow them to a despawn
    private static boolean died;

    private static boolean reached = false;

    /** Collapses the scene onto the singularity, now. */
    public static void hit() {
        reached = true;
    }

    public static void start(int ticks) {
        length = ticks;
        startNanos = System.nanoTime();
        reached = false;
        died = false;
        // Captured at start so a later swap of the client player is detectable.
        subject = Minecraft.getInstance().player; // remember who fell, before any despawn can clear it
    }

    /** Let the scene outlive the game ONLY for the user's own imminent death; never follow a despawned entity. */
    public static boolean playing() {
        if (startNanos < 0) return false;
        LocalPlayer me = Minecraft.getInstance().player;
        // The entity we followed is gone or was replaced → session over.
        if (me == null || (subject != null && me != subject) || (died && !me.isDeadOrDying())) {
            resetSession();
            return false;
        }
        // Runs up to a minute past its length only while the player is still dead or dying.
        if (time() >= length + 1200) { // safety only: dying screen can stall for long
            if (me.isDeadOrDying()) return true;
            resetSession();
            return false;
        }
        return true;
    }

    /** Cutscene time in ticks (50 ms each). */
    private static float time() {
        // Wall-clock based, so it keeps running while game ticks pause or stall.
        return (System.nanoTime() - startNanos) / 50_000_000f;
    }

    private static float clamp(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    private static float smooth(float x) {
        x = clamp(x);
        return x * x * (3f - 2f * x);
    }

    private static int a255(float a) {
        return (int) (clamp(a) * 255f);
    }

    private static int argb(float a, float r, float g, float b) {
        return (a255(a) << 24) | (a255(r) << 16) | (a255(g) << 8) | a255(b);
    }

    /**
     * Standard hue wheel to RGB; h wraps, so 1.25 behaves as 0.25.
     */
    private static float[] hue(float h) {
        h -= (float) Math.floor(h);
        float r = clamp(Math.abs(h * 6f - 3f) - 1f), gr = clamp(2f - Math.abs(h * 6f - 2f)),
                bl = clamp(2f - Math.abs(h * 6f - 4f));
        return new float[] {r, gr, bl};
    }

    /** A centered image with id/size under full transform control. */
    private static void img(
            GuiGraphicsExtractor g, Identifier id, int w, int h, float cx, float cy, float sx, float sy, float rot, int color) {
        Matrix3x2fStack m = g.pose();
        m.pushMatrix();
        m.translate(cx, cy);
        if (rot != 0) m.rotate(rot);
        m.scale(sx, sy);
        g.blit(RenderPipelines.GUI_TEXTURED, id, -w / 2, -h / 2, 0, 0, w, h, w, h, color);
        m.popMatrix();
    }

    private static void dot(GuiGraphicsExtractor g, float x, float y, float size, int color) {
        img(g, GLOW, 256, 256, x, y, size / 256f, size / 256f, 0, color);
    }

    private static void streak(
            GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float width, int color) {
        final float dx = x2 - x1, dy = y2 - y1;
        final float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.5f) return;
        Matrix3x2fStack m = g.pose();
        m.pushMatrix();
        m.translate(x1, y1);
        m.rotate((float) Math.atan2(dy, dx));
        // Maps the 100-by-2 unit bar onto the segment length and width, with width kept at least
        // 0.3.
        m.scale(len / 100f, Math.max(0.3f, width) / 2f);
        g.fill(0, -1, 100, 1, color); // a unit bar stretched and rotated into the line
        m.popMatrix();
    }

    /** The falling motion as one wandering centre; all motion reads relative to it. */
    private static float[] centre(float t, float z, int W, int H) {
        final float k = t * 0.045f + z * 2.2f;
        return new float[] {W / 2f + (float) Math.sin(k) * W * 0.09f * z
                + (float) Math.sin(k * 0.37f) * W * 0.05f * z, H / 2f + (float) Math.cos(k * 0.8f) * H * 0.08f * z};
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (!playing()) return;
        LocalPlayer me = Minecraft.getInstance().player;
        // Playing() kept a null player out, so me is present here.
        if (me.isDeadOrDying()) {
            died = true; // the cut ends where the player does
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF000000);
            return;
        }
        final float t = time();
        final int W = g.guiWidth(), H = g.guiHeight();
        final float L = length;

        // With length 180 the singularity frames begin at t=130 and reach full opacity over 40
        // ticks.
        final float S0 = L - 50f; // singularity frames start here
        final float sing = smooth((t - S0) / 40f);
        // Rumble fades out of the opening, then builds hard towards the singularity.
        final float shake = 0.6f + 1.4f * smooth(1f - t / 12f) + 2.6f * sing;

        Matrix3x2fStack m = g.pose();
        g.fill(0, 0, W, H, 0xFF000000);

        // cinematic-camera root: the shake plus a slow drifting tilt and parallax sway (a handheld,
        // floating observer). Everything of the fall rides it.
        m.pushMatrix();
        m.translate(
                (float) (Math.sin(t * 2.9) + Math.sin(t * 5.1)) * shake,
                (float) (Math.cos(t * 3.3) + Math.sin(t * 4.7)) * shake);

        // the observer's own bearing never holds still
        final float swayX = (float) Math.sin(t * 0.045f) * W * 0.04f;
        final float swayY = (float) Math.cos(t * 0.037f) * H * 0.04f;
        final float rot = 0.12f * (float) Math.sin(t * 0.035f) + 0.05f * (float) Math.sin(t * 0.11f);

        // === the falling tunnel ================================================================
        final float end = Math.max(0f, t - (L - 60f)); // accelerating plunge in the last 3 s
        // Quadratic term makes frames race in the final 60 ticks: 60 ticks past the mark adds 180
        // frames.
        final float travel = 0.55f * t + 0.05f * end * end; // frames through the photographed descent
        int frame = (int) travel % TFRAMES;
        // Scaled to cover the screen in both axes, plus margin so a rotated frame never shows its
        // corners.
        float cover = Math.max(W / (float) TW, H / (float) TH) * (1.3f + 0.25f * sing); // shear margin when tilted
        m.pushMatrix();
        m.translate(W / 2f + swayX, H / 2f + swayY);
        m.rotate(rot);
        m.scale(cover, cover);
        g.blit(RenderPipelines.GUI_TEXTURED, TUNNEL,
                -TW / 2, -TH / 2, (frame % TCOLS) * TW, (frame / TCOLS) * TH, TW, TH, TW * TCOLS, TH * ((TFRAMES + TCOLS - 1) / TCOLS),
                argb(smooth(t / 4f), 1, 1, 1));
        m.popMatrix();

        // === Earth and space images falling away ===============================================
        for (int j = 0; j < 3; j++) {
            // Image j falls during its own 22-tick window: 22-44, 44-66, 66-88.
            final float f = (t - (22 + j * 22)) / 22f; // 0..1 over its fall window
            if (f <= 0 || f >= 1) continue;
            final double a = j * 2.1 + 0.6;
            // starts small (far) and accelerates OUTWARD past the camera: it's falling.
            final float R = Math.min(W, H) * (0.05f + 0.90f * f * f * f);
            // Cubic growth keeps the image tiny most of the window, then rushes it past the
            // camera.
            final float sc = (0.01f + 0.22f * f * f * f) * (W / 480f);
            img(
                    g,
                    j == 1 ? SPACE : EARTH,
                    1024,
                    j == 1 ? 576 : 1024,
                    W / 2f + swayX + (float) Math.cos(a) * R,
                    H / 2f + swayY + (float) Math.sin(a) * R,
                    sc,
                    sc,
                    t * 0.02f,
                    argb(smooth(f * 5f) * (1f - smooth((f - 0.7f) / 0.3f)) * 0.85f, 1, 1, 1));
        }

        // === the singularity frames ============================================================
        final float sf = (t - S0) / 50f;
        if (sf > 0) {
            // Capped at the last frame index so sf of exactly 1 never reads past the sheet.
            final int k = Math.min(15, (int) (clamp(sf) * SFRAMES));
            final float sc = Math.max(W / (float) TW, H / (float) TH) * (1.15f + 0.15f * sf);
            m.pushMatrix();
            m.translate(W / 2f + swayX, H / 2f + swayY);
            // Tilt eases out as the singularity takes over, flat once sf reaches 1.
            m.rotate(rot * (1f - sf));
            m.scale(sc, sc);
            g.blit(RenderPipelines.GUI_TEXTURED, SING,
                    -TW / 2, -TH / 2, (k % SCOLS) * TW, (k / SCOLS) * TH, TW, TH, TW * SCOLS, TH * ((SFRAMES + SCOLS - 1) / SCOLS),
                    argb(smooth(sf * 5f), 1, 1, 1));
            m.popMatrix();
        }
        // ========================================================================================
        m.popMatrix();

        // === impact: solid white on the hit, otherwise a fade to white over the last ticks ========
        if (reached) g.fill(0, 0, W, H, argb(1, 1, 1, 1));
        else if (t > L - 6) g.fill(0, 0, W, H, argb(smooth((t - (L - 6)) / 5f), 1, 1, 1));

        // === text: the phases' narration =======================================================
        final Font font = Minecraft.getInstance().font;
        String text = null;
        float a = 0;
        if (t > 3 && t < 34) {
            text = "You crossed the event horizon.";
            a = smooth((t - 3) / 5f) * (1f - smooth((t - 28) / 6f));
        } else if (t > 38 && t < 72) {
            text = "Space and time are bending...";
            a = smooth((t - 38) / 6f) * (1f - smooth((t - 66) / 6f));
        } else if (t > 76 && t < S0 - 2) {
            text = "There is no way back.";
            a = smooth((t - 76) / 6f) * (1f - smooth((t - (S0 - 8)) / 6f));
        }
        if (reached) {
            text = "SINGULARITY";
            a = 1f;
        }
        if (text != null && a > 0.02f) {
            if (reached) { // big and dead-centre
                m.pushMatrix();
                m.translate(W / 2f, H / 2f);
                m.scale(3f, 3f);
                // Dark text on the white impact fill; y=-4 centres one line vertically at this
                // scale.
                g.centeredText(font, text, 0, -4, 0xFF1A0833);
                m.popMatrix();
            } else g.centeredText(font, text, W / 2, (int) (H * 0.82f), argb(a, 0.9f, 0.85f, 1f));
        }
    }

    /** Kills the tracking AND the scene. */
    public static void resetSession() {
        // A negative start marks no scene running for playing().
        startNanos = -1;
        reached = false;
        subject = null;
        died = false;
    }
}
