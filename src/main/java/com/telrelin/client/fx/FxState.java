/*
 * Holds what a FxParticle.Motion writes each tick: position, size, colour, alpha, glow, spin and
 * the visible and snap flags, with chaining setters that return the same instance.
 */
package com.telrelin.client.fx;

/** The state a motion programs each tick; visibility, alpha, glow and spin are reset before every update. */
public final class FxState {
    public double x, y, z, size;
    public float r = 1, g = 1, b = 1, alpha = 1, glow = 0, spin = 0;
    public boolean visible = true, snap = false;

    /**
     * Position, size and colour are not reset, so a motion that skips pos() or color() keeps the
     * previous tick's values.
     */
    void reset() { visible = true; snap = false; alpha = 1; glow = 0; spin = 0; }

    public FxState pos(double px, double py, double pz) { x = px; y = py; z = pz; return this; }

    public FxState color(double cr, double cg, double cb) { r = (float) cr; g = (float) cg; b = (float) cb; return this; }

    public FxState color(float[] c) { return color(c[0], c[1], c[2]); }

    public FxState look(double s, double a, double glowAmt) {
        size = s; alpha = (float) clamp(a); glow = (float) clamp(glowAmt); return this;
    }

    public FxState hide() { visible = false; return this; }

    private static double clamp(double x) { return Math.max(0, Math.min(1, x)); }
}
