// Stand-in for the host class net.minecraft.client.particle.ParticleEngine.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

/** Holds the live particles: ticks them, drops removed ones and extracts their quads. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        // No limit here; the real engine evicts the oldest past 16384 per group.
        particles.add(particle);
    }

    /** Ticks every particle present at the start (ones added meanwhile wait a tick), then drops the removed. */
    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            if (p.isAlive()) p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** Asks each live quad particle for its quads. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        for (Particle p : particles) {
            if (p.isAlive() && p instanceof SingleQuadParticle q) q.extract(state, camera, partialTick);
        }
    }

    public int liveCount() {
        return (int) particles.stream().filter(Particle::isAlive).count();
    }

    public void clear() {
        particles.clear();
    }
}
