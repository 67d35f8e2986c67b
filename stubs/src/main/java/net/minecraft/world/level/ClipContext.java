// Stand-in for the host class net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another, for Level#clip. */
public record ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid { NONE, ANY }
}
