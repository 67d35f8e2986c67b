/*
 * Builds and drives a client-side mushroom-cloud explosion made of individual particles. spawn
 * seeds one Random and uses it, in order, for a shared yaw, the spec list from build and each
 * particle's start rotation, then adds every spec with its sprite as a NukeParticle directly to
 * the particle engine. build fixes each particle's random parameters once. evaluate turns a spec
 * plus a tick count into a State through shared time curves (cloudHeight, cloudRadius,
 * riseProgress, topRadius, topSize, temperature, roll, drift, fade), so all kinds move in step.
 * The same seed always yields the same yaw, spec list and rotations.
 */
package com.telrelin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Ядерный взрыв из клиентских частиц.
 *
 * 1) Огненный шар: ядро, ореол и кратковременное облако Вильсона.
 * 2) Облако поднимается и сворачивается в тороидальный кольцевой вихрь с кроной.
 * 3) Стебель, приземная волна, ударное кольцо и поздняя ледяная шапка.
 * 4) Цвет остывает от огня к бурому и затем к белому дыму; в конце всё гаснет.
 *
 * Сцена детерминирована по seed и вычисляется как функция времени в тиках.
 */
public final class NukeFx {
    public static final int DURATION = 780; // тиков (~39 с)
    /**
     * Filled by the particle provider callbacks in TelreLinClient; spawn does nothing until all
     * three are non-null.
     */
    static FabricSpriteSet glow, halo, puff;

    private NukeFx() {
    }

    /** тип частицы взрыва */
    enum Kind {
        CORE, HALO, WILSON,   // фаербол
        BOIL, CAP, DOME,      // кольцевой вихрь и крона
        STEM, SURGE,          // стебель и подножье
        RING,                 // ударная волна
        ICECAP                // ледяная шапка над кроной
    }

    /**
     * Flat parameter record for one particle: build writes it once, evaluate only reads it, and
     * which fields carry meaning depends on kind.
     */
    static final class Spec {
        Kind kind;
        /**
         * Each kind uses only some of these fields. For example, BOIL uses
         * dx/dy/dz/u/phi/th0/s1/s2/coolDelay/inner, and the rest stay 0.
         */
        double dx, dy, dz, u, phi, th0, s1, s2, coolDelay, layer, s, spawn;
        double a, rr, h, ph, reach, dr, dh; // per-kind locals (flat storage)
        boolean inner;
        /**
         * Only STEM and SURGE set this; the array is shared by every spec that drew the same
         * palette row, so it must not be modified in place.
         */
        float[] col;
        /**
         * Random frame 0–3 for puff-based kinds; CORE, HALO and WILSON ignore it.
         */
        int spriteIndex;

        Spec(Kind kind) {
            this.kind = kind;
        }
    }

    public static void spawn(double x, double y, double z, long seed) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // An explosion arriving with no world loaded, or before the provider callbacks have stored
        // all sprite sets, is dropped silently.
        if (level == null || glow == null || halo == null || puff == null) return;

        Random rng = new Random(seed);
        // yaw is drawn before build and the rotations after it; changing this order changes every
        // explosion for a given seed.
        double yaw = rng.nextDouble() * Math.PI * 2;
        for (Spec p : build(rng)) {
            // ядро и ореол — по одному кадру, остальные — кадр облачка по spriteIndex
            TextureAtlasSprite s = switch (p.kind) {
                case CORE -> glow.getSprites().get(0);
                case HALO, WILSON -> halo.getSprites().get(0);
                // The modulo keeps spriteIndex (0–3) valid when the puff set has fewer than four sprites.
                default -> puff.getSprites().get(p.spriteIndex % puff.getSprites().size());
            };
            mc.particleEngine.add(new NukeParticle(level, x, y, z, yaw, p, s, rng.nextFloat() * 6.283f));
        }
    }

    /** build the particle specs (positions = unit directions / fractions) */
    static List<Spec> build(Random rng) {
        // 529 specs in total (3 fireball, 80 BOIL, 140 CAP, 30 DOME, 130 STEM, 70 SURGE, 40 RING,
        // 36 ICECAP), and the Random is consumed in exactly this order.
        List<Spec> ps = new ArrayList<>();

        // 1) фаербол: ядро, ореол и облако Вильсона
        ps.add(new Spec(Kind.CORE));
        ps.add(new Spec(Kind.HALO));
        ps.add(new Spec(Kind.WILSON));

        // 2) облако: точки внутри огненного шара, позже сворачиваются в тор
        for (int i = 0; i < 80; i++) {
            double x, y, z, n;
            // Rejection sampling: cube points outside the unit sphere are discarded so directions
            // come out uniform after normalising, and points with length ≤ 0.2 are discarded to
            // avoid dividing by a near-zero length.
            do {
                x = uni(rng, -1, 1);
                y = uni(rng, -1, 1);
                z = uni(rng, -1, 1);
                n = Math.sqrt(x * x + y * y + z * z);
            } while (!(n > 0.2 && n <= 1)); // равномерное направление
            x /= n;
            y /= n;
            z /= n;
            Spec p = new Spec(Kind.BOIL);
            p.dx = x;
            p.dy = y;
            p.dz = z;
            // u places the start point at 45–80% of the fireball radius along the direction.
            p.u = uni(rng, 0.45, 0.8);
            p.phi = Math.atan2(z, x);
            // Elevation angle stretched by 1.6: a direction 30° above horizontal (0.52 rad) starts
            // about 0.84 rad around the torus tube.
            p.th0 = Math.atan2(y, Math.hypot(x, z)) * 1.6;
            p.s1 = uni(rng, 0.20, 0.32);
            p.s2 = uni(rng, 0.50, 0.75);
            p.coolDelay = uni(rng, 0, 25);   // задержка остывания
            // Tested on the unit vector, so this selects directions more than about 8.6° below
            // horizontal.
            p.inner = y < -0.15;     // нижняя сторона остывает медленнее и темнее
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }

        // 3) крона: частицы на торе вихря, появляются с 45–110 тика
        for (int i = 0; i < 140; i++) {
            Spec p = new Spec(Kind.CAP);
            p.phi = uni(rng, 0, Math.PI * 2);
            p.th0 = uni(rng, -Math.PI, Math.PI);
            // layer scales the tube radius, so CAP particles lie from just inside to well outside
            // the BOIL torus, which uses 0.75.
            p.layer = uni(rng, 0.9, 1.35);
            p.s = uni(rng, 0.65, 0.95);
            p.spawn = uni(rng, 45, 110);
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }

        // 4) купол внутри кроны
        for (int i = 0; i < 30; i++) {
            Spec p = new Spec(Kind.DOME);
            p.a = uni(rng, 0, Math.PI * 2);
            // The square root of a uniform value spreads points evenly over the disk's area
            // instead of bunching them at the centre.
            p.rr = Math.sqrt(rng.nextDouble()) * 0.75;   // доля радиуса кроны
            p.h = rng.nextDouble();
            p.spawn = uni(rng, 100, 160);
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }

        // 5) стебель: три оттенка пыли
        float[][] dust = {{0.55f, 0.45f, 0.36f}, {0.47f, 0.4f, 0.35f}, {0.6f, 0.56f, 0.5f}};
        for (int i = 0; i < 130; i++) {
            Spec p = new Spec(Kind.STEM);
            // Starting phase along the stem; evaluate advances it so particles climb and wrap.
            p.ph = rng.nextDouble();
            p.a = uni(rng, 0, Math.PI * 2);
            p.s = uni(rng, 0.6, 0.85);
            p.col = dust[rng.nextInt(3)];
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }

        // 6) приземная волна пыли
        float[][] ground = {{0.80f, 0.76f, 0.68f}, {0.70f, 0.68f, 0.64f}};
        for (int i = 0; i < 70; i++) {
            Spec p = new Spec(Kind.SURGE);
            p.a = uni(rng, 0, Math.PI * 2);
            // Added to a base radius of 5 as the surge expands outward.
            p.reach = uni(rng, 28, 46);
            p.h = uni(rng, 0, 2.5);
            p.s = uni(rng, 0.8, 1.2);
            p.col = ground[rng.nextInt(2)];
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }

        // 7) ударное кольцо
        for (int i = 0; i < 40; i++) {
            Spec p = new Spec(Kind.RING);
            p.a = uni(rng, 0, Math.PI * 2);
            // Radius and height jitter give the ring thickness.
            p.dr = uni(rng, -2, 2);
            p.dh = uni(rng, -1.5, 1.5);
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }
        // 8) ледяная шапка над кроной
        for (int i = 0; i < 36; i++) {
            Spec p = new Spec(Kind.ICECAP);
            p.a = uni(rng, 0, Math.PI * 2);
            // Same area-even spread, over a disk of 1.15 × topRadius.
            p.rr = Math.sqrt(rng.nextDouble());
            p.dh = rng.nextDouble();
            p.s = uni(rng, 3.5, 5.0);
            // Appears after both CAP (ticks 45–110) and DOME (ticks 100–160).
            p.spawn = uni(rng, 190, 240);
            p.spriteIndex = rng.nextInt(4);
            ps.add(p);
        }
        return ps;
    }

    private static double uni(Random r, double a, double b) {
        // Uniform value in [a, b).
        return a + (b - a) * r.nextDouble();
    }

    /** output state of one particle at one tick */
    static final class State {
        boolean visible;
        double x, y, z, size;
        /**
         * alpha and glow are kept within 0–1 by set.
         */
        float r, g, b, alpha, glow;
    }

    /** tick → geometric/physical model → State */
    static void evaluate(Spec p, double t, State out) {
        // f shrinks every puff-based size to zero over ticks 680–780, and dx shifts most kinds
        // along +x late in the scene.
        double h = cloudHeight(t);
        double f = fade(t);
        double dx = drift(t);
        out.visible = true;
        out.glow = 0;

        switch (p.kind) {
            case CORE -> {
                double T = temperature(t);
                // Full brightness until tick 110, gone by tick 200; drawn slightly larger than
                // cloudRadius.
                double life = 1.0 - smooth((t - 110) / 90.0);
                set(out, dx, h, 0, cloudRadius(t) / 0.9, heat(T), life, 1.0);
            }

            case HALO -> {
                double T = temperature(t);
                // Half-strength from the start, fading over ticks 60–170, drawn 2.3 × the cloud
                // radius in a colour 10% hotter, capped at 1.
                double life = 0.55 * (1.0 - smooth((t - 60) / 110.0));
                set(out, dx, h, 0, cloudRadius(t) * 2.3, heat(Math.min(1.0, T * 1.10)), life, 1.0);
            }

            case WILSON -> {
                // Alpha ramps in over 2 ticks and is gone by tick 23, while size grows from 8 to
                // 38 between ticks 1 and 13.
                double life = 0.55 * smooth(t / 2.0) * (1.0 - smooth((t - 9) / 14.0));
                set(out, dx, h, 0, 8.0 + 30.0 * smooth((t - 1) / 12.0),
                        new float[]{0.95f, 0.96f, 1.0f}, life, 0.6);
            }

            case BOIL -> {
                double r = cloudRadius(t);
                // q is 0 until tick 40 and 1 from tick 180; position and size move linearly from
                // the fireball point to the torus point by q.
                double q = riseProgress(t);
                // начальная точка — внутри огненного шара
                double X0 = p.dx * p.u * r * 0.95;
                double Y0 = h + p.dy * p.u * r * 0.90;
                double Z0 = p.dz * p.u * r * 0.95;
                // The global roll is added so the whole vortex turns together.
                double th = p.th0 + roll(t);
                // целевая точка — на торе кольцевого вихря
                double tr = topSize(t) * 0.75;
                double bigR = topRadius(t);
                double Xt = Math.cos(p.phi) * (bigR + tr * Math.cos(th));
                double Zt = Math.sin(p.phi) * (bigR + tr * Math.cos(th));
                double Yt = h + tr * 0.6 * Math.sin(th);
                double size = lerp(r * p.s1, topSize(t) * p.s2, q) * f;
                // t − coolDelay can be negative; temperature treats it as 0, so T stays 1. At t =
                // 100 with coolDelay 20, outer T = exp(−80/70) ≈ 0.32 and inner T = exp(−56/70) ≈
                // 0.45, so the underside glows longer.
                double T = temperature((t - p.coolDelay) * (p.inner ? 0.7 : 1.0));
                double gl = glowOf(T);
                // glowOf is 1 for T ≥ 0.3, giving pure heat colour; below that the colour blends
                // toward smoke until glow reaches 0 at T = 0.05.
                float[] color = T < 0.3 ? mix(smoke(t, p.inner), heat(T), gl) : heat(T);
                // Uses the undelayed temperature: alpha stays 0.12 while T ≥ 0.75 (until about
                // tick 20) and reaches 0.95 once T ≤ 0.3 (about tick 84), so the cloud starts
                // translucent over the fireball.
                double alpha = lerp(0.12, 0.95, smooth((0.75 - temperature(t)) / 0.45));
                set(out, lerp(X0, Xt, q) + dx, lerp(Y0, Yt, q),
                        lerp(Z0, Zt, q), size, color, alpha, gl);
            }

            case CAP -> {
                if (t < p.spawn) {
                    out.visible = false;
                    return;
                }
                double grow = smooth((t - p.spawn) / 30.0);
                double th = p.th0 + roll(t);
                // Same torus as BOIL, but with the tube radius scaled by layer.
                double tr = topSize(t) * p.layer;
                double bigR = topRadius(t);
                double x = Math.cos(p.phi) * (bigR + tr * Math.cos(th));
                double z = Math.sin(p.phi) * (bigR + tr * Math.cos(th));
                double y = h + tr * 0.6 * Math.sin(th);
                // Each CAP starts at T = 0.30 from its own spawn tick, so its glow starts at 1 and
                // reaches 0 after about 90 ticks (50·ln 6).
                double T = 0.30 * Math.exp(-(t - p.spawn) / 50.0);
                double gl = glowOf(T);
                // The lower part of the tube (sin th < −0.2) gets the shaded smoke.
                float[] color = mix(smoke(t, Math.sin(th) < -0.2), heat(T), gl);
                // частица плавно вырастает после появления
                double size = topSize(t) * p.s * grow * f;
                set(out, x + dx, y, z, size, color, 0.9 * grow, gl);
            }

            case DOME -> {
                // купол кроны появляется после spawn
                if (t < p.spawn) {
                    out.visible = false;
                    return;
                }
                double grow = smooth((t - p.spawn) / 40.0);
                // At most 0.75 × topRadius from the axis, and 0.45–0.75 × topSize above the cloud
                // centre.
                double x = Math.cos(p.a) * topRadius(t) * p.rr;
                double z = Math.sin(p.a) * topRadius(t) * p.rr;
                set(out, x + dx, h + topSize(t) * (0.45 + 0.3 * p.h), z,
                        topSize(t) * 0.8 * grow * f,
                        smoke(t, false), 0.9 * grow, 0);
            }

            case STEM -> {
                // стебель проявляется с 20 тика
                double rise = smooth((t - 20) / 40.0);
                if (rise <= 0) {
                    out.visible = false;
                    return;
                }
                // u rises by 1/140 per tick and wraps at 1, so each particle climbs from base to
                // top in 140 ticks and then reappears at the base.
                double u = (p.ph + t / 140.0) % 1.0;             // вверх по длине
                double Yb = h - topSize(t) * 0.5;                 // верх стебля внутри кроны
                // Runs from 0.8 up to Yb; max(0, …) pins it at 0.8 when Yb is lower.
                double centerY = 0.8 + u * Math.max(0, Yb - 0.8);
                // Flared at both ends: 15.5 at u = 0, about 6.1 at u = 0.5, 12.5 at u = 1.
                double rad = 5.5 + 7.0 * Math.pow(u, 4) + 10.0 * Math.pow(1 - u, 6);
                // Swirl is fastest at the base (0.02 rad per tick) and zero at the top.
                double a = p.a + t * 0.020 * (1 - u);
                double x = Math.cos(a) * rad * 0.45;
                double z = Math.sin(a) * rad * 0.45;
                // затухание у концов стебля
                double env = smooth(u / 0.08) * (1 - smooth((u - 0.85) / 0.15));
                // нагрев только у верха стебля
                double T = temperature(t) * smooth((u - 0.7) / 0.3);
                double gl = glowOf(T);
                // Below u = 0.7 glow is 0, so the colour is pure dust. In the call below, drift is
                // scaled by u, so the base stays put while the top leans.
                float[] col = mix(p.col, heat(T), gl);
                set(out, x + dx * u, centerY, z,
                        rad * p.s * f, col, 0.85 * env * rise, gl);
            }

            case SURGE -> {
                // приземная волна расходится от центра
                if (t < 3) {
                    out.visible = false;
                    return;
                }
                // Eases toward 1 with a 30-tick constant: about 0.63 at tick 33, giving a radius
                // of 5 + 0.63·reach.
                double pr = 1 - Math.exp(-(t - 3) / 30.0);
                double rad = 5.0 + p.reach * pr;
                // Fades in over ticks 3–8 and out over ticks 300–500; only half the drift is
                // applied.
                double alpha = 0.70 * smooth((t - 3) / 5.0) * (1 - smooth((t - 300) / 200.0));
                set(out, Math.cos(p.a) * rad + dx * 0.5, 1.5 + p.h + 2 * pr,
                        Math.sin(p.a) * rad, (4.0 + 6.0 * pr) * p.s, p.col, alpha, 0);
            }

            case RING -> { // ударное кольцо
                if (t < 25) {
                    out.visible = false;
                    return;
                }
                // Radius grows from 9 to 24 between ticks 25 and 90, plus dr; alpha fades in over
                // ticks 25–35 and out over ticks 90–140; height is 0.55 × cloud height.
                double pr = smooth((t - 25) / 65.0);
                double rad = 9.0 + 15.0 * pr + p.dr;
                double alpha = 0.70 * smooth((t - 25) / 10.0) * (1 - smooth((t - 90) / 50.0));
                set(out, Math.cos(p.a) * rad + dx, h * 0.55 + p.dh,
                        Math.sin(p.a) * rad, 3.2, new float[]{0.95f, 0.95f, 0.97f}, alpha, 0);
            }

            case ICECAP -> {
                // ледяная шапка — появляется поздно, растёт медленнее кроны
                if (t < p.spawn) {
                    out.visible = false;
                    return;
                }
                // Grows over 60 ticks, over a disk 1.15 × topRadius, sitting 0.9·topSize + 2 plus
                // up to 1.2 above the cloud centre.
                double grow = smooth((t - p.spawn) / 60.0);
                double x = Math.cos(p.a) * topRadius(t) * 1.15 * p.rr;
                double z = Math.sin(p.a) * topRadius(t) * 1.15 * p.rr;
                set(out, x + dx, h + topSize(t) * 0.90 + 2.0 + p.dh * 1.2, z,
                        p.s * grow * f, new float[]{0.97f, 0.97f, 0.99f}, 0.85 * grow, 0);
            }

            default -> {
            }
        }
        // Catches every kind: by tick 780, either alpha or size (through f) has fallen below these
        // limits for all of them.
        if (out.alpha <= 0.01 || out.size <= 0.05) out.visible = false;
    }

    /**
     * Colour components are copied; alpha and glow are clamped to 0–1, while position and size are
     * not.
     */
    private static void set(State o, double x, double y, double z, double size, float[] c, double a, double gl) {
        o.x = x;
        o.y = y;
        o.z = z;
        o.size = size;
        o.r = c[0];
        o.g = c[1];
        o.b = c[2];
        o.alpha = (float) clamp(a);
        o.glow = (float) clamp(gl);
    }

    // геометрия гриба: высота центра облака
    static double cloudHeight(double t) {
        // Starts 0.92 radius above the origin, then from tick 10 rises toward +62 with a 180-tick
        // constant: at tick 190 it is about 0.92·19 + 62·0.63 ≈ 56.7.
        return 0.92 * cloudRadius(t) + (t < 10 ? 0 : 62 * (1 - Math.exp(-(t - 10) / 180.0)));
    }

    // температура огненного шара (1 → 0)
    static double temperature(double t) {
        // Falls from 1 with a 70-tick constant (0.37 at tick 70); negative t counts as 0.
        return Math.exp(-Math.max(t, 0) / 70.0);
    }

    // переход от шара к тору вихря
    static double riseProgress(double t) {
        // 0 before tick 40, 1 from tick 180.
        return smooth((t - 40) / 140.0);
    }

    // большой радиус тора
    static double topRadius(double t) {
        // Grows from 8 to 26 during the rise, then creeps to 34 between ticks 220 and 620.
        return 8 + 18 * riseProgress(t) + 8 * smooth((t - 220) / 400.0);
    }

    // малый радиус тора
    static double topSize(double t) {
        return 7 + 4 * riseProgress(t);
    }

    // снос облака по +x
    static double drift(double t) {
        // Starts at tick 560 and reaches 16 only at tick 800; at DURATION (780) it is about 15.7.
        return smooth((t - 560) / 240.0) * 16;
    }

    // финальное затухание к 780
    static double fade(double t) {
        // 1 until tick 680 and 0 at tick 780, which equals DURATION.
        return 1 - smooth((t - 680) / 100.0);
    }

    static double glowOf(double T) {
        // 0 for T ≤ 0.05, 1 for T ≥ 0.30, linear in between.
        return clamp((T - 0.05) / 0.25);
    }

    /** цвет дыма: от бурого к белому со временем; down — затенённая нижняя сторона */
    static float[] smoke(double t, boolean down) {
        float[] brown = {0.42f, 0.30f, 0.25f};
        float[] lit = down ? new float[]{0.52f, 0.48f, 0.45f} : new float[]{0.66f, 0.64f, 0.62f};
        float[] white = down ? new float[]{0.50f, 0.48f, 0.47f} : new float[]{0.86f, 0.86f, 0.87f};
        // Brown to lit between ticks 150 and 300, then lit to white between ticks 320 and 520; new
        // arrays are built on every call.
        return mix(mix(brown, lit, smooth((t - 150) / 150.0)), white, smooth((t - 320) / 200.0));
    }

    /** шкала цветов нагрева */
    private static final double[] HEAT_T = {1.0, 0.80, 0.62, 0.45, 0.30, 0.18, 0.08, 0.0};
    /**
     * Paired by index with the descending HEAT_T stops, from white-hot at 1 down to ash at 0.
     */
    private static final float[][] HEAT_C = {
            {1.00f, 1.00f, 0.97f}, {1.00f, 0.95f, 0.70f}, {1.00f, 0.80f, 0.35f},
            {1.00f, 0.55f, 0.15f}, {0.90f, 0.30f, 0.07f}, {0.60f, 0.16f, 0.06f},
            {0.40f, 0.17f, 0.10f}, {0.33f, 0.25f, 0.22f}
    };
    static float[] heat(double t) {
        // Piecewise-linear lookup: the first segment whose lower stop is ≤ t wins. For t = 0.5
        // that is the 0.62–0.45 segment, with weight (0.5 − 0.45)/0.17 ≈ 0.29 from HEAT_C[3]
        // toward HEAT_C[2].
        t = clamp(t);
        for (int i = 0; i < HEAT_T.length - 1; i++)
            if (t >= HEAT_T[i + 1])
                return mix(HEAT_C[i + 1], HEAT_C[i], (t - HEAT_T[i + 1]) / (HEAT_T[i] - HEAT_T[i + 1]));
        return HEAT_C[HEAT_C.length - 1];
    }

    static float[] mix(float[] a, float[] b, double w) {
        // w = 0 gives a and w = 1 gives b; w is not clamped here.
        return new float[]{(float) lerp(a[0], b[0], w), (float) lerp(a[1], b[1], w), (float) lerp(a[2], b[2], w)};
    }

    /**
     * Continuous at tick 4: 2 at tick 0, 8.5 at tick 1, 15 at tick 4, then eased to 19 by tick 64.
     */
    static double cloudRadius(double t) {
        // быстрый рост до 4 тика, затем медленный
        return t <= 4 ? 2 + 13 * Math.sqrt(Math.max(t, 0) / 4.0) : 15 + 4 * smooth((t - 4) / 60.0);
    }

    static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    static double roll(double t) {
        // Quadratic easing frozen at tick 470, by which point it has turned about −1.39 turns;
        // after that it adds a constant −0.004 rad per tick.
        double rec = Math.min(t, 470);
        return -2 * Math.PI * (rec / 170.0 - rec / 170.0 * (rec / 170.0) * 0.18) - 0.004 * Math.max(0, t - 470);
    }
    static double clamp(double x) {
        return Math.max(0, Math.min(1, x));
    }
    static double smooth(double x) {
        // Smoothstep 3x² − 2x³ on clamped input: 0 for x ≤ 0, 1 for x ≥ 1.
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }
}
