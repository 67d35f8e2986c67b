// Stand-in for the host class net.minecraft.client.particle.SingleQuadParticle.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** A particle drawn as one camera-facing textured quad. */
public abstract class SingleQuadParticle extends Particle {
    /** The pass a quad is drawn in. */
    public enum Layer { OPAQUE, TRANSLUCENT }

    protected TextureAtlasSprite sprite;
    /**
     * A fixed 0.1 in this stub, while Minecraft's constructor randomises the starting size between
     * 0.1 and 0.2.
     */
    protected float quadSize = 0.1f;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected float roll, oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /** Adds this particle's quad, interpolated to the partial tick, relative to the camera. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Vec3 cam = camera.position();
        float px = (float) (xo + (x - xo) * partialTick - cam.x);
        float py = (float) (yo + (y - yo) * partialTick - cam.y);
        float pz = (float) (zo + (z - zo) * partialTick - cam.z);
        Quaternionf q = new Quaternionf(camera.rotation()).rotateZ(oRoll + (roll - oRoll) * partialTick);
        int color = (int) (alpha * 255) << 24 | (int) (rCol * 255) << 16 | (int) (gCol * 255) << 8 | (int) (bCol * 255);
        state.add(getLayer(), px, py, pz, q.x, q.y, q.z, q.w, getQuadSize(partialTick),
                sprite.getU(0), sprite.getU(1), sprite.getV(0), sprite.getV(1), color, getLightCoords(partialTick));
    }
}
