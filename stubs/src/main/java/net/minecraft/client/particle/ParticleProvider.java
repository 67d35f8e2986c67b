// Stand-in for the host class net.minecraft.client.particle.ParticleProvider.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** Makes the particle for one particle type; may return null for "nothing to show". */
public interface ParticleProvider<T> {
    Particle createParticle(T type, ClientLevel level, double x, double y, double z,
                            double vx, double vy, double vz, RandomSource random);
}
