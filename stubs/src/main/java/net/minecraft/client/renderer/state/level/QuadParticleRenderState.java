// Stand-in for the host class net.minecraft.client.renderer.state.level.QuadParticleRenderState.
package net.minecraft.client.renderer.state.level;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.particle.SingleQuadParticle;

/** Collects one frame's particle quads; the stand-in only counts them per layer. */
public class QuadParticleRenderState {
    private final Map<SingleQuadParticle.Layer, Integer> counts = new EnumMap<>(SingleQuadParticle.Layer.class);

    /** One quad: camera-relative centre, rotation quaternion, half size, sprite UVs, ARGB colour, packed light. */
    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, float qx, float qy, float qz, float qw,
                    float size, float u0, float u1, float v0, float v1, int color, int light) {
        // Only the layer is kept; every other argument is discarded.
        counts.merge(layer, 1, Integer::sum);
    }

    public int count(SingleQuadParticle.Layer layer) {
        return counts.getOrDefault(layer, 0);
    }

    public int quadCount() {
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }
}
