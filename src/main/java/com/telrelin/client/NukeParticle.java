package com.telrelin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.AABB;

/**
 * One piece of a nuclear explosion. Every piece follows its own keyframed
 * path, evaluated by {@link NukeFx} each tick around a fixed centre.
 */
public class NukeParticle extends SingleQuadParticle {
    /** Full brightness (sky + block light 15). See {@link #getLightCoords}. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Keyframe parameters, evaluated against this particle's tick count on every update.
     */
    private final NukeFx.Spec spec;
    /**
     * Reused for every evaluation so ticking allocates nothing.
     */
    private final NukeFx.State state = new NukeFx.State();

    private final double cx, cy, cz, yawSin, yawCos;
    private float size, prevSize;
    private float glowAmount;
    private int t = 0;

    /**
     * The yaw in radians turns every keyframed offset about the vertical axis through the centre.
     */
    NukeParticle(ClientLevel level, double cx, double cy, double cz, double camYaw,
                 NukeFx.Spec spec, TextureAtlasSprite sprite, float roll) {
        super(level, cx, cy, cz, sprite);
        this.spec = spec;
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.yawSin = Math.sin(camYaw);
        this.yawCos = Math.cos(camYaw);
        this.hasPhysics = false;
        // Longer than the 780 ticks after which tick() removes the particle itself, so the
        // explicit removal ends it first.
        this.lifetime = 790;
        this.roll = roll;
        this.oRoll = roll;

        // Puts the particle on its first keyframe and copies it into the previous values, so the
        // first frame has nothing to interpolate from.
        update();
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.prevSize = size;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        prevSize = size;
        oRoll = roll;

        t++;
        // After tick 780 the particle is removed and the state is not evaluated again.
        if (t >= NukeFx.DURATION) {
            remove();
            return;
        }

        double prevY = y;
        update();

        // A fall isn't motion: without this resync it becomes the particle's
        // velocity, which rendering extrapolates by partial tick.
        if (spec.kind == NukeFx.Kind.STEM && y < prevY - 3.0) {
            xo = x;
            yo = y;
            zo = z;
            prevSize = size;
        }

        // Everything but the core, the halo and the Wilson cloud tumbles
        // slowly; those keep the orientation they were born with.
        if (spec.kind != NukeFx.Kind.CORE
                && spec.kind != NukeFx.Kind.HALO
                && spec.kind != NukeFx.Kind.WILSON) {
            // About 0.08 radians per second at 20 ticks per second.
            roll += 0.004f;
        }
    }

    private void update() {
        NukeFx.evaluate(spec, t, state);

        // Rotate the evaluated offset by the yaw in the ground plane.
        double px = state.x * yawCos - state.z * yawSin;
        double pz = state.x * yawSin + state.z * yawCos;

        this.x = cx + px;
        this.y = cy + state.y;
        this.z = cz + pz;

        if (state.visible) {
            this.size = (float) state.size;
            this.alpha = state.alpha;
        } else {
            // A hidden piece keeps a tiny non-zero size, so the bounding box and interpolation
            // still work.
            this.size = 0.01f;
            this.alpha = 0.0f;
        }

        this.rCol = state.r;
        this.gCol = state.g;
        this.bCol = state.b;
        this.glowAmount = state.glow;

        // The bounding box only drives culling.
        double s = Math.max(1.0, size);
        this.setBoundingBox(new AABB(x - s, y - s, z - s, x + s, y + s, z + s));
    }

    @Override
    public float getQuadSize(float partialTick) {
        return prevSize + (size - prevSize) * partialTick;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    @Override
    public int getLightCoords(float partialTick) {
        // At a glow of 0.99 or more, lighting is skipped and full brightness is used.
        if (glowAmount >= 0.99f) {
            return FULL_BRIGHT;
        }
        int base = super.getLightCoords(partialTick);
        // Packed light keeps sky light in bits 20 to 23 and block light in bits 4 to 7.
        int sky = (base >> 20) & 0xF;
        int block = (base >> 4) & 0xF;
        // Example: a glow of 0.5 rounds to 8, which lifts both channels to at least 8.
        int glowLight = Math.round(glowAmount * 15f);
        // A sky light floor of 12 keeps the cloud visible at night or under cover.
        sky = Math.max(sky, 12);
        return (Math.max(sky, glowLight) << 20) | (Math.max(block, glowLight) << 4);
    }

}
