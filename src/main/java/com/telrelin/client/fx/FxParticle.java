package com.telrelin.client.fx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.AABB;

/**
 * The shared particle behind the procedural FX. A {@link Motion} owns the particle's whole
 * life — position, size, colour, alpha — writing the state each tick as a function of age,
 * and returning false when its moment has passed.
 */
public class FxParticle extends SingleQuadParticle {

    /** Emissive: full block+sky brightness. */
    static final int FULL_BRIGHT = 0xF000F0;

    /** Returning false retires the particle. {@code t} is whole ticks since spawn. */
    @FunctionalInterface
    public interface Motion {
        boolean update(int t, FxState s);
    }

    private final Motion motion;
    private final FxState s = new FxState();
    private int t = 0;
    private float size, prevSize, glowAmount;

    public FxParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite,
            Motion motion, float spin) {
        super(level, x, y, z, sprite);
        this.motion = motion;
        this.hasPhysics = false;
        // A lifetime so large it never runs out, leaving retirement entirely to the motion.
        this.lifetime = 1073741823;
        this.roll = spin;
        this.oRoll = spin;
        // Runs the motion at t = 0 so the real position replaces the spawn placeholder before any
        // frame.
        if (!apply()) remove();      // a motion that declines its first moment is an instant retire
        // The previous position is copied after apply so the first frame does not interpolate from
        // the placeholder.
        this.xo = this.x; this.yo = this.y; this.zo = this.z;
        this.prevSize = size;
    }

    @Override
    public void tick() {
        // The previous state is saved before t++ and apply, so rendering blends from the last tick
        // to this one.
        xo = x; yo = y; zo = z;
        prevSize = size; oRoll = roll;
        t++;
        if (!apply()) { remove(); return; }
        // Snap copies the new state into the previous fields, so the particle jumps instead of
        // streaking across the gap.
        if (s.snap) { xo = x; yo = y; zo = z; prevSize = size; }   // teleport: no interpolation
        roll += s.spin;
    }

    private boolean apply() {
        s.reset();
        if (!motion.update(t, s)) return false;
        this.x = s.x; this.y = s.y; this.z = s.z;
        // Nearly transparent or tiny particles are reduced to 0.01 with zero alpha instead of
        // being drawn.
        if (s.visible && s.alpha > 0.005f && s.size > 0.02) {
            size = (float) s.size; alpha = s.alpha;
        } else {
            size = 0.01f; alpha = 0;   // hidden, but the position is still tracked
        }
        rCol = s.r; gCol = s.g; bCol = s.b;
        glowAmount = s.glow;
        // keep the bounding box covering the quad so it is never culled while visible
        double e = Math.max(1.0, size);
        setBoundingBox(new AABB(
                x - e, y - e, z - e, x + e, y + e, z + e));
        return true;
    }

    @Override
    public float getQuadSize(float partialTick) { return prevSize + (size - prevSize) * partialTick; }

    @Override
    protected Layer getLayer() { return Layer.TRANSLUCENT; }

    @Override
    public int getLightCoords(float partialTick) {
        // Glow of 0.99 or more skips the world lighting lookup entirely.
        if (glowAmount >= 0.99f) return FULL_BRIGHT;
        int base = super.getLightCoords(partialTick);
        // Light coords pack sky in bits 20-23 and block in bits 4-7; each is raised to at least
        // the glow level, e.g. glow 0.5 gives 8.
        int sky = Math.max((base >> 20) & 0xF, 10);              // never darker than sky level 10
        int block = (base >> 4) & 0xF;
        int g = Math.round(glowAmount * 15f);
        return (Math.max(sky, g) << 20) | (Math.max(block, g) << 4);
    }
}
