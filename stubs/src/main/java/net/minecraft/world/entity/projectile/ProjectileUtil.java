// Stand-in for the host class net.minecraft.world.entity.projectile.ProjectileUtil.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the box, matching the filter, whose bounds the segment from-to crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestD = maxDistanceSqr;
        // Unlike Minecraft, this does not leave out the shooter; only the filter can drop it.
        for (Entity e : ((ServerLevel) shooter.level()).getEntitiesOfClass(Entity.class, box, filter)) {
            var hit = e.getBoundingBox().inflate(0.3).clip(from, to);
            // There is no inside-the-box case, unlike Minecraft.
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < bestD) {
                bestD = d;
                best = new EntityHitResult(e, hit.get());
            }
        }
        return best;
    }
}
