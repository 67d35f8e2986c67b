// Stand-in for the host class net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

/** A particle type with no options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }
}
