package com.telrelin.client.fx;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/** Cinematic beats: an orbital shot of Earth, a mothership cannon charging up and
 *  firing at the target, then a whiteout. Also owns the standalone letterbox bars. */
public final class Cutscene {

    private Cutscene() {}

    private static final Identifier SPACE = tex("space");
    private static final Identifier EARTH = tex("earth");
    private static final Identifier CLOSE = tex("earth_close");
    private static final Identifier CANNON = tex("cannon3d");
    private static final Identifier GLOW = tex("glow");

    private static Identifier tex(String n) {
        return Identifier.fromNamespaceAndPath("chaos_mod", "textures/gui/cutscene/" + n + ".png");
    }

    // ---- cannon3d.png: a 4x4 grid of 16 frames, each FW x FH. AX is each frame's
    // rotation offset; (MU, MV) is the pivot point inside the cell.
    private static final int FW = 640, FH = 320, SHEET_W = 2560, SHEET_H = 1280;
    private static final float[] MU = { 131.6f, 130.4f, 127.2f, 123.0f, 118.4f, 114.3f, 111.0f, 108.8f, 107.5f, 107.0f, 107.0f, 107.0f, 107.0f, 107.0f, 107.0f, 107.0f };
    private static final float[] MV = { 228.6f, 227.3f, 223.7f, 218.5f, 212.4f, 206.1f, 200.1f, 194.9f, 190.8f, 187.8f, 185.9f, 185.3f, 185.3f, 185.3f, 185.3f, 185.3f };
    private static final float[] AX = { -0.2734f, -0.2651f, -0.2431f, -0.2126f, -0.1783f, -0.1443f, -0.1134f, -0.0874f,
            -0.0671f, -0.0526f, -0.0439f, -0.0408f, -0.0408f, -0.0408f, -0.0408f, -0.0408f };

    // Earth disc radius and close-up frame span, in earth texture pixels
    private static final float ER = 471.04f, CLOSE_SPAN = 75.3664f;
    // Target point on the Earth texture, in its pixels from the disc's centre (placeholder art: the centre).
    private static final float TX = 0f, TY = 0f;

    private static long startNanos = -1;
    private static int length = 270;

    /**
     * The length is in the same 50 ms ticks as time(). Calling this again restarts the cutscene
     * from zero.
     */
    public static void start(int ticks) { length = ticks; startNanos = System.nanoTime(); }
    /**
     * A negative startNanos means no cutscene has started. It also stops being true once time()
     * reaches the length passed to start.
     */
    public static boolean playing() { return startNanos >= 0 && time() < length; }
    /**
     * Converts elapsed nanoseconds to ticks at 50 ms each (20 per second), so the cutscene runs on
     * wall-clock time rather than game ticks. For example, 2.5 s elapsed gives 50.
     */
    private static float time() { return (System.nanoTime() - startNanos) / 5.0e7f; }

    private static float clamp(float x) { return Math.max(0f, Math.min(1f, x)); }
    /**
     * Smoothstep on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at
     * both ends. Inputs outside 0..1 hold at the ends, so callers can pass raw time ratios.
     */
    private static float smooth(float x) { x = clamp(x); return x * x * (3 - 2 * x); }
    /**
     * Each channel is clamped to 0..1 and then scaled to 0..255. For example, argb(1, 1, 0, 0)
     * gives 0xFFFF0000.
     */
    private static int argb(float a, float r, float g, float b) {
        return ((int) (clamp(a) * 255) << 24) | ((int) (clamp(r) * 255) << 16)
                | ((int) (clamp(g) * 255) << 8) | (int) (clamp(b) * 255);
    }

    /**
     * Draws a w x h texture centred on (cx, cy). Translate, rotate and scale are applied in that
     * order, so the scale acts along the rotated axes and rotation turns the image about its own
     * centre.
     */
    private static void img(GuiGraphicsExtractor g, Identifier id, int w, int h, float cx, float cy, float sx, float sy, float rot, int color) {
        Matrix3x2fStack m = g.pose();
        m.pushMatrix();
        m.translate(cx, cy);
        if (rot != 0) m.rotate(rot);
        m.scale(sx, sy);
        g.blit(RenderPipelines.GUI_TEXTURED, id, -w / 2, -h / 2, 0, 0, w, h, w, h, color);
        m.popMatrix();
    }

    // Unit-rect beam source: faked bloom off the shared soft-glow blob + hot white core
    private static void beam(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float width, int core, int glow) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float ang = (float) Math.atan2(dy, dx);
        img(g, GLOW, 256, 256, (x1 + x2) / 2, (y1 + y2) / 2, (len / 256f) * 1.15f, (width * 3.2f) / 256f, ang, glow);
        Matrix3x2fStack m = g.pose();
        m.pushMatrix();
        m.translate(x1, y1);
        m.rotate(ang);
        // Clamping the width to at least 0.05 keeps the core scale above zero.
        m.scale(len / 1000f, Math.max(0.05f, width) / 10f);
        g.fill(0, -5, 1000, 5, core);
        m.popMatrix();
    }

    /** Cinemascope bars shown for a given number of ticks. */
    private static long lbStart = -1;
    private static int lbLen = 0;

    /**
     * Restarts the bars each call. The duration is in 50 ms ticks, like the cutscene.
     */
    public static void letterbox(int ticks) { lbStart = System.nanoTime(); lbLen = ticks; }

    private static void drawLetterbox(GuiGraphicsExtractor g) {
        if (lbStart < 0) return;
        float t = (System.nanoTime() - lbStart) / 5.0e7f;
        // Once expired, the bars clear themselves, so later frames return at the first check.
        if (t > lbLen) { lbStart = -1; return; }
        // in over first 10 ticks, hold, out over last 10
        float k = smooth(t / 10f) * (1 - smooth((t - (lbLen - 10)) / 10f));
        int W = g.guiWidth(), H = g.guiHeight();
        int bar = Math.round(H * 0.11f * k);
        if (bar > 0) {
            g.fill(0, 0, W, bar, 0xFF000000);
            g.fill(0, H - bar, W, H, 0xFF000000);
        }
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        // The letterbox is drawn before the playing check so it also shows when no cutscene is
        // running.
        drawLetterbox(g);
        if (!playing()) return;
        float t = time();
        int W = g.guiWidth(), H = g.guiHeight();

        // From tick 245 to the end, only a white screen is drawn, fading from opaque to clear.
        if (t >= 245) {
            g.fill(0, 0, W, H, argb(1 - smooth((t - 245) / (length - 245f)), 1, 1, 1));
            return;
        }

        // The shake builds over 130-185, peaks at 4 while firing (185-200), settles at 2 until
        // 240, then stops.
        float shake = t < 130 ? 0 : t < 185 ? 1.5f * smooth((t - 130) / 55f)
                : t < 200 ? 4f : t < 240 ? 2f : 0;
        // Two sines at unrelated rates give an irregular wobble of up to twice the shake
        // amplitude.
        float sx = (float) (Math.sin(t * 2.7) + Math.sin(t * 5.3)) * shake;
        float sy = (float) (Math.cos(t * 3.1) + Math.sin(t * 4.4)) * shake;
        Matrix3x2fStack m = g.pose();
        m.pushMatrix();
        m.translate(sx, sy);

        // The fill overshoots the screen by 10 px on each side so the shake never reveals an edge.
        g.fill(-10, -10, W + 10, H + 10, 0xFF000000);

        // ---- starfield: backdrop, barely drifts
        float bs = Math.max(W / 1024f, H / 576f) * 1.15f;
        img(g, SPACE, 1024, 576, W / 2f - t * 0.04f * W / 100f, H / 2f, bs, bs, 0, 0xFFFFFFFF);

        // ---- Earth: zooms out from close up to a resting pose, then dives back in
        // toward the target at the end, fading to the close-up frame.
        float finalScale = H * 0.40f / ER;
        float fax = W * 0.34f, fay = H * 0.60f;           // where the target rests on screen
        float zoomOut = smooth((t - 18f) / 62f);          // close up -> resting pose
        // The 2.2 power makes the dive start slowly and then accelerate.
        float zoomIn = (float) Math.pow(clamp((t - 196f) / 44f), 2.2); // resting pose -> inside it
        float startScale = finalScale * 60f;              // opening close-up
        float s, ax, ay;
        if (t < 196) {
            // Interpolating in log space makes the zoom feel steady. Halfway through, the scale is
            // sqrt(60), about 7.75x finalScale, not the linear 30.5x.
            s = (float) Math.exp(lerp((float) Math.log(startScale), (float) Math.log(finalScale), zoomOut));
            ax = lerp(W / 2f, fax, zoomOut);
            ay = lerp(H / 2f, fay, zoomOut);
        } else {
            // The dive ends at three times the opening close-up, which is 180x finalScale.
            s = (float) Math.exp(lerp((float) Math.log(finalScale), (float) Math.log(startScale * 3f), zoomIn));
            // The 1.6 factor means the view is fully centred when the dive is about 62% done.
            ax = lerp(fax, W / 2f, smooth(zoomIn * 1.6f));
            ay = lerp(fay, H / 2f, smooth(zoomIn * 1.6f)); // steer the dive into centre
        }
        float ecx = ax - TX * s, ecy = ay - TY * s;       // pin the target point on (ax, ay)
        img(g, EARTH, 1024, 1024, ecx, ecy, s, s, 0, 0xFFFFFFFF);
        // close-up texture fades in as the zoom deepens
        float closeAlpha = smooth(((s / finalScale) - 5f) / 10f);
        if (closeAlpha > 0.01f) {
            float cs = CLOSE_SPAN * s / 1024f;
            img(g, CLOSE, 1024, 1024, ax, ay, cs, cs, 0, argb(closeAlpha, 1, 1, 1));
        }

        // mothership slides in from the top right, then leaves after firing
        float slide = smooth((t - 80) / 30f);
        float leave = t > 200 ? smooth((t - 200) / 20f) : 0;
        float mx = lerp(W * 1.25f, W * 0.62f, slide) + leave * W * 0.7f;
        float my = lerp(-H * 0.35f, H * 0.36f, slide) - leave * H * 0.6f;
        float dx = ax - mx, dy = ay - my;
        float aim = (float) Math.atan2(dy, dx);           // direction toward the target
        float back = aim + (float) Math.PI;               // reverse of the aim
        // recoil: kicks backward at the moment of firing
        float cScale = W * 0.32f / 417f;                  // sheet pixels -> screen px
        // The kick ramps up linearly over ticks 185-187, eases back to zero by 205, and peaks at
        // 22 sheet pixels.
        float kick = (t >= 185 && t < 205)
                ? (t < 187 ? (t - 185) / 2f : 1f - smooth((t - 187) / 18f)) * 22f * cScale
                : 0f;
        float rmx = mx + (float) Math.cos(back) * kick, rmy = my + (float) Math.sin(back) * kick;
        // frames 0-11 play once as it slides in, then 12-15 loop
        int frame;
        // Multiplying by 11.99 keeps the index at most 11 when smooth returns 1; the min is a
        // second guard.
        if (t < 125) frame = Math.min(11, (int) (smooth((t - 80) / 45f) * 11.99f));
        else {
            float speed = t > 128 && t < 186 ? 0.15f + 0.6f * smooth((t - 128) / 57f) : 0.12f;
            // The modulo keeps the frame in 12..15. Speed tops out at 0.75 frames per tick while
            // charging.
            frame = 12 + (int) ((t * speed) % 4);
        }
        // The back direction is offset by the frame's own baked-in angle so the drawn barrel
        // points along the aim.
        float rot = back - AX[frame];                     // 2D rotation that carries the frame's pose
        float cr = (float) Math.cos(rot), sr = (float) Math.sin(rot);
        // Rotates the pivot's offset from the cell centre and subtracts it, so the pivot lands
        // exactly on the recoiled ship point.
        float ccx = rmx - (cr * (MU[frame] - FW / 2f) - sr * (MV[frame] - FH / 2f)) * cScale; // centre the cell on the pivot
        float ccy = rmy - (sr * (MU[frame] - FW / 2f) + cr * (MV[frame] - FH / 2f)) * cScale;
        // cannon frame off the 4x4 sheet
        if (t > 78) {
            Matrix3x2fStack cm = g.pose();
            cm.pushMatrix();
            cm.translate(ccx, ccy);
            cm.rotate(rot);
            cm.scale(cScale, cScale);
            // The frame index picks a column (frame % 4) and a row (frame / 4). For example, frame
            // 13 reads u=640, v=960.
            g.blit(RenderPipelines.GUI_TEXTURED, CANNON, -FW / 2, -FH / 2, (frame % 4) * FW, (frame / 4) * FH, FW, FH, SHEET_W, SHEET_H, 0xFFFFFFFF);
            cm.popMatrix();
        }
        // lock-on line from muzzle to target
        if (t > 110 && t < 186) {
            float flick = 0.6f + 0.4f * (float) Math.sin(t * 1.7);
            beam(g, mx, my, ax, ay, 0.8f, argb(0.9f * flick, 1, 0.15f, 0.1f), argb(0.35f * flick, 1, 0.1f, 0.05f));
            float rr = 10 + 4 * (float) Math.sin(t * 0.5);
            img(g, GLOW, 256, 256, ax, ay, rr / 128f, rr / 128f, 0, argb(0.7f, 1, 0.1f, 0.05f));
        }
        // charge effects around the cannon
        if (t > 124 && t < 196) {
            drawCharge(g, t, mx, my, ccx, ccy, cr, sr, cScale, back, W, H);
        }
        // firing beam: wide blue glow plus a white core, with a flare at the impact
        if (t >= 185 && t < 245) {
            // The width grows from 2 to 16 over 185-190, holds, then narrows to 12 over 225-245.
            float bw = t < 190 ? lerp(2, 16, (t - 185) / 5f) : 16 - 4 * smooth((t - 225) / 20f);
            float bx1 = mx, by1 = my;                          // starts at the mothership
            // Starting 2000 px back along the original aim keeps the beam on the same line after
            // the ship has left.
            if (t > 200) { bx1 = ax - (float) Math.cos(aim) * 2000; by1 = ay - (float) Math.sin(aim) * 2000; } // ship gone: beam comes from off-screen
            beam(g, bx1, by1, ax, ay, bw * 1.8f, argb(0.6f, 0.4f, 0.75f, 1.0f), argb(0.7f, 0.3f, 0.6f, 1.0f));
            beam(g, bx1, by1, ax, ay, bw * 0.6f, argb(1, 1, 1, 1), argb(0.8f, 0.85f, 0.95f, 1.0f));
            float imp = 30 + 40 * smooth((t - 186) / 10f) + 8 * (float) Math.sin(t * 3);
            img(g, GLOW, 256, 256, ax, ay, imp / 256f * 2f, imp / 256f * 2f, 0, argb(0.85f, 0.75f, 0.9f, 1.0f));
            img(g, GLOW, 256, 256, ax, ay, imp / 256f, imp / 256f, 0, argb(1, 1, 1, 1));
        }

        // Popping here, before the bars and captions, keeps them fixed while the scene shakes.
        m.popMatrix(); // letterbox sits above the shake

        // ---- cinemascope letterbox + captions ----
        int bar = (int) (H * 0.09f);
        g.fill(0, 0, W, bar, 0xFF000000);
        g.fill(0, H - bar, W, H, 0xFF000000);
        Font font = Minecraft.getInstance().font;
        if (t > 30 && t < 105) {
            g.centeredText(font, "Low orbit... 400 km", W / 2, H - bar + (bar - 8) / 2,
                    argb(smooth((t - 30) / 10f) * (1 - smooth((t - 95) / 10f)), 0.8f, 0.85f, 0.9f));
        }
        if (t > 110 && t < 186) {
            g.centeredText(font, "ALIEN MOTHERSHIP - GALACTIC CANNON - TARGET LOCKED", W / 2, (bar - 8) / 2,
                    argb(0.6f + 0.4f * (float) Math.sin(t * 0.8), 1, 0.25f, 0.2f));
        }
        // charge meter and label; flashes once fully charged
        if (t > 128 && t < 186) {
            float ch = clamp((t - 128) / 50f);
            int pct = (int) (ch * 100);
            // The cell width is an integer, so the bar can be narrower than bw. bx centres the
            // width actually drawn.
            int cells = 24, bw = (int) (W * 0.36f), cw = bw / cells;
            int bx = W / 2 - cw * cells / 2, by = H - bar - 12;
            g.fill(bx - 2, by - 2, bx + cw * cells + 1, by + 7, 0xAA000000);
            for (int i = 0; i < cells; i++) {
                float f = (i + 1f) / cells;
                // The 0.001 margin absorbs float error, so the last cell lights when ch reaches
                // exactly 1.
                if (f <= ch + 0.001f) {
                    float fl = ch >= 1f ? 0.6f + 0.4f * (float) Math.sin(t * 2.5) : 1f;
                    float r = f < 0.5f ? lerp(0.3f, 0.75f, f * 2f) : lerp(0.75f, 1f, (f - 0.5f) * 2f);
                    float gg = f < 0.5f ? lerp(0.95f, 0.45f, f * 2f) : lerp(0.45f, 1f, (f - 0.5f) * 2f);
                    g.fill(bx + i * cw, by, bx + (i + 1) * cw - 1, by + 5, argb(fl, r, gg, 1.0f));
                } else {
                    g.fill(bx + i * cw, by, bx + (i + 1) * cw - 1, by + 5, 0x55222222);
                }
            }
            String label = ch >= 1f ? "OVERCHARGE - FIRING" : "CHARGING " + pct + "%";
            g.centeredText(font, label, W / 2, H - bar + (bar - 8) / 2,
                    ch >= 1f ? argb(0.6f + 0.4f * (float) Math.sin(t * 2.5), 1, 0.9f, 1.0f)
                             : argb(1, 0.6f, 0.85f, 1.0f));
        }
        // ---- transitions
        float white = 0;
        if (t < 30) white = t < 10 ? smooth(t / 10f) : 1 - smooth((t - 10) / 20f);
        // Each flash takes the maximum of the overlapping sources rather than their sum, so the
        // alpha never passes 1.
        if (t >= 185 && t < 205) white = Math.max(white, 1 - smooth((t - 186) / 18f)); // firing flood
        if (t >= 228) white = Math.max(white, smooth((t - 228) / 17f));
        if (white > 0.005f) g.fill(0, 0, W, H, argb(white, 1, 1, 1));
    }

    /** Coil positions on the cannon, in cell pixels of the sheet. */
    private static final float[] COIL_U = { 183.9f, 215.3f, 246.2f, 276.7f, 306.8f, 336.4f, 418.2f, 452.5f, 498.3f };
    private static final float[] COIL_V = { 182.2f, 180.9f, 179.6f, 178.4f, 177.1f, 175.9f, 172.6f, 171.2f, 169.3f };

    /** Coil glows, gathering orb, particle rings and streams, arcs and rays while the cannon charges. */
    private static void drawCharge(GuiGraphicsExtractor g, float t, float mx, float my, float ccx, float ccy,
                                   float cr, float sr, float cScale, float back, int W, int H) {
        // The same charge curve as the meter: it starts at tick 128 and is full at 178.
        float c = smooth((t - 128f) / 50f);  // charge level, 128 -> 178
        float boot = smooth((t - 124f) / 8f);
        float implode = t > 178 ? smooth((t - 178) / 7f) : 0;  // 178-185: the orb collapses
        float gone = t > 185 ? 1 - smooth((t - 185) / 10f) : 1; // fades out after firing
        // Sizes here are authored for a 480-wide screen and scale with the actual width.
        float u = W / 480f;

        float speed = 0.06f + 0.35f * c;
        float phase = (t * speed) % 1f;

        /* one glow per coil; a brightness pulse runs along the coils, faster as the charge rises */
        for (int i = 0; i < COIL_U.length; i++) {
            // Counting j from the last coil makes the pulse travel from the final coil back toward
            // the first.
            int j = COIL_U.length - 1 - i;
            // The extra two slots let the pulse fade out past the end before the phase wraps.
            float d = phase * (COIL_U.length + 2) - j;
            float pulse = (float) Math.exp(-d * d / 1.2f);
            float bright = (0.25f + 0.5f * c) * boot + pulse * (0.6f + 0.6f * c);
            // Uses the same rotation as the cannon cell, so the glows stay on the coils through
            // recoil and frame changes.
            float px = ccx + (cr * (COIL_U[i] - FW / 2f) - sr * (COIL_V[i] - FH / 2f)) * cScale;
            float py = ccy + (sr * (COIL_U[i] - FW / 2f) + cr * (COIL_V[i] - FH / 2f)) * cScale;
            /* fixed colour per coil; the pulse supplies the motion */
            boolean violet = i >= 6 || i % 2 == 1;
            float rr = (i == 8 ? 34 : i >= 6 ? 22 : 16) * cScale * (0.8f + 0.7f * bright);
            img(g, GLOW, 256, 256, px, py, rr * 2f / 256f, rr * 2f / 256f, 0,
                    argb(0.55f * bright * gone, violet ? 0.75f : 0.35f, violet ? 0.45f : 0.9f, 1));
            img(g, GLOW, 256, 256, px, py, rr * 0.7f / 256f, rr * 0.7f / 256f, 0,
                    argb(0.9f * bright * gone, 1, 1, 1));
        }

        // The coil glows already show from tick 124 as the cannon boots. Everything below waits
        // for tick 128.
        if (t < 128) return; // the particle layers below start with the charge

        // orb radius: grows with the charge, shrinks on implode, with a slight wobble
        float orbR = (6f + 30f * c) * u * (1f - 0.8f * implode) * (1f + 0.06f * (float) Math.sin(t * 1.9));
        float every = 16f - 9f * c; // ring period shortens as the charge rises
        // three rings of dots contracting toward the orb, a third of a period apart
        for (int k = 0; k < 3; k++) {
            // The k / 3 term staggers the three rings; each ring contracts from 150 units out down
            // to the orb edge, then wraps.
            float f = ((t / every) + k / 3f) % 1f;
            float rr = (1 - f) * 150f * u + orbR;
            float al = smooth(f / 0.3f) * (1 - f) * 0.7f * gone;
            int n = 40;
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n + t * 0.01;
                img(g, GLOW, 256, 256, mx + (float) Math.cos(a) * rr, my + (float) Math.sin(a) * rr,
                        3.5f * u / 256f, 3.5f * u / 256f, 0, argb(al, k == 1 ? 0.8f : 0.45f, k == 1 ? 0.5f : 0.85f, 1));
            }
        }
        // spiralling particle streams, each head followed by two trailing samples
        int streams = 30 + (int) (40f * c);
        for (int i = 0; i < streams; i++) {
            // 2.39996 rad is the golden angle, which spreads the stream start angles evenly for
            // any stream count.
            double a0 = i * 2.39996;
            float spd = 0.025f + 0.05f * c;
            for (int tr = 0; tr < 3; tr++) {
                // Each trailing sample is the head position 0.6 ticks earlier. The i * 0.137 term
                // desynchronises the streams.
                float f = (float) (((t - tr * 0.6f) * spd + i * 0.137) % 1);
                float r = (1 - f) * (1 - f) * 130f * u * (0.6f + 0.4f * (float) Math.abs(Math.sin(i * 1.7)));
                double a = a0 + f * 3.2;
                float px = mx + (float) Math.cos(a) * (r + orbR * 0.6f), py = my + (float) Math.sin(a) * (r + orbR * 0.6f);
                float sz = (4.5f - tr * 1.2f) * u;
                img(g, GLOW, 256, 256, px, py, sz / 256f, sz / 256f, 0,
                        argb(c * f * (1 - tr * 0.3f) * gone, i % 3 == 0 ? 1.0f : (i % 3 == 1 ? 0.75f : 0.35f), i % 3 == 0 ? 1.0f : (i % 3 == 1 ? 0.45f : 0.9f), 1));
            }
        }

        // arcs: jagged lightning off the orb, density climbing
        Random rng = new Random((long) (t * 1.5f) * 7919L); // new shape 30x per second
        int arcs = (int) (2 + 6 * c);
        for (int k = 0; k < arcs; k++) {
            double a = rng.nextDouble() * Math.PI * 2;
            float len = (25f + 45f * rng.nextFloat()) * u * (0.5f + c);
            float x0 = mx + (float) Math.cos(a) * orbR * 0.7f, y0 = my + (float) Math.sin(a) * orbR * 0.7f;
            // 6 zigzag segments per bolt
            for (int sgt = 0; sgt < 6; sgt++) {
                a += (rng.nextDouble() - 0.5) * 1.1;
                float x1 = x0 + (float) Math.cos(a) * len / 6f, y1 = y0 + (float) Math.sin(a) * len / 6f;
                beam(g, x0, y0, x1, y1, 0.9f * u, argb(0.9f * gone, 0.9f, 0.95f, 1), argb(0.5f * gone, 0.6f, 0.5f, 1));
                x0 = x1; y0 = y1;
            }
        }

        // the orb itself: violet halo, blue band and a white core that swells on implode
        float core = 1 + 2.5f * implode;
        img(g, GLOW, 256, 256, mx, my, orbR * 4.2f / 256f, orbR * 4.2f / 256f, 0, argb(0.45f * gone, 0.6f, 0.35f, 1));
        img(g, GLOW, 256, 256, mx, my, orbR * 2.4f / 256f, orbR * 2.4f / 256f, 0, argb(0.8f * gone, 0.45f, 0.85f, 1));
        // The core swells to 3.5x its size as the implode completes.
        img(g, GLOW, 256, 256, mx, my, orbR * 1.1f * core / 256f, orbR * 1.1f * core / 256f, 0, argb(1 * gone, 1, 1, 1));

        // rays radiating from the orb near full charge
        if (c > 0.55f) {
            float rays = smooth((c - 0.55f) / 0.45f) * gone;
            for (int k = 0; k < 10; k++) {
                double a = k * Math.PI / 5 + t * 0.03 * (k % 2 == 0 ? 1 : -1);
                float len = (120f + 90f * (float) Math.sin(t * 0.7 + k)) * u * rays * (1 + implode);
                beam(g, mx, my, mx + (float) Math.cos(a) * len, my + (float) Math.sin(a) * len, 0.6f * u,
                        argb(0.55f * rays, 1, 1, 1), argb(0.25f * rays, 0.7f, 0.6f, 1));
            }
        }

        // world slowly filling with the light
        g.fill(-10, -10, W + 10, H + 10, argb(0.14f * c * gone + 0.25f * implode * gone, 0.55f, 0.35f, 1));
    }

    private static float lerp(float a, float b, float f) { return a + (b - a) * f; }

    /**
     * Clears both the cutscene and the bars, so neither carries over into the next session.
     */
    public static void resetSession() { startNanos = -1; lbStart = -1; lbLen = 0; }
}
