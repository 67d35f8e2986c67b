// Stand-in for the host class net.fabricmc.fabric.api.particle.v1.FabricParticleTypes.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
    private FabricParticleTypes() {
    }

    public static SimpleParticleType simple(boolean alwaysSpawn) {
        return new SimpleParticleType(alwaysSpawn);
    }
}
