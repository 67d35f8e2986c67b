// Stand-in for the host class net.minecraft.client.particle.Particle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

/** A client-only effect object: a position with its previous tick's copy, an age and a lifetime. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    protected double xo, yo, zo;
    protected int age;
    protected int lifetime;
    protected boolean hasPhysics = true;
    private boolean removed;
    private AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        // Fixed; the real constructor picks a random lifetime.
        this.lifetime = 20;
        this.bb = new AABB(x - 0.1, y - 0.1, z - 0.1, x + 0.1, y + 0.1, z + 0.1);
    }

    /** Ages the particle and retires it when its lifetime runs out. */
    public void tick() {
        // Only ages; the real tick also applies gravity and velocity.
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) remove();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    /** Packed light (sky in bits 20-23, block in bits 4-7) at the particle's position. */
    public int getLightCoords(float partialTick) {
        return level.getLightCoords(x, y, z);
    }
}
