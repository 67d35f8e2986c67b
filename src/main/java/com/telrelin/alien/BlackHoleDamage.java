package com.telrelin.alien;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Black hole damage: entities reaching the core fall in; the surrounding zone deals distance-scaled damage. */
public final class BlackHoleDamage {

    private BlackHoleDamage() {}

    public static final ResourceKey<DamageType> HOLE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("chaos_mod", "black_hole"));
    public static final ResourceKey<DamageType> DEBRIS = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("chaos_mod", "flying_block"));

    /**
     * Resolves the registry entry for key in this level; any lookup failure falls back to magic
     * damage instead of propagating.
     */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> key) {
        try {
            return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key));
        } catch (RuntimeException ignored) { // damage type missing — fall back to vanilla magic damage
            return level.damageSources().magic();
        }
    }

    /** Mannequins are recognised by their registry id, not by their Java class. */
    private static boolean isBody(LivingEntity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("mannequin");
    }

    public static void apply(ServerLevel level, Vec3 c, double core, double zone, float maxDmg, int t) {
        // Captures run every tick.
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(c, c).inflate(core + 4.0),
                Singularity::canAffect)) {
            Vec3 now = e.position().add(0, e.getBbHeight() / 2.0, 0);
            // closest point of the path moved during the last tick, so fast movers can't skip past the core
            double spd = e.getDeltaMovement().lengthSqr();
            // Projects the core onto last tick's motion, clamped to [-1, 0], so the tested point
            // lies between the previous and current position. Velocities under 1e-8 squared skip
            // the projection.
            double along = spd < 1.0E-8 ? 0 : Math.clamp(c.subtract(now).dot(e.getDeltaMovement()) / spd, -1.0, 0.0);
            // Entities already falling are not captured again, so fallIn runs once per capture.
            if (!Singularity.falling(e) && now.add(e.getDeltaMovement().scale(along)).distanceTo(c) < core + 0.5) {
                Singularity.fallIn(level, e, c);
            }
        }
        // Returns when zone is no wider than core, which also keeps the division by zone - core
        // below from hitting zero or going negative.
        if (t % 10 != 0 || zone <= core) return; // damage only every 10 ticks
        DamageSource src = source(level, HOLE);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(zone),
                LivingEntity::isAlive)) {
            if (isBody(e) || Singularity.falling(e)) continue; // skip mannequins and entities already falling in
            // Measured from mid-height, matching the capture test above.
            double d = e.position().add(0, e.getBbHeight() / 2.0f, 0).distanceTo(c);
            if (d > zone) continue;
            // Inside the core the entity is captured instead of damaged, so the d < core branch of
            // the damage formula below is never taken.
            if (d < core) { Singularity.fallIn(level, e, c); continue; }
            // damage falls off toward the rim of the zone
            float dmg = d < core
                    ? maxDmg * 2.5f
                    : (float) (1 + maxDmg * Math.pow(1 - (d - core) / (zone - core), 1.6));
            e.hurtServer(level, src, dmg);
        }
    }

    /** Flying-block damage to every living entity close to p. */
    public static void debris(ServerLevel level, Vec3 p) {
        // Resolved lazily so the registry lookup only happens when something is actually hit.
        DamageSource src = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(p, p).inflate(0.9),
                LivingEntity::isAlive)) {
            if (isBody(e) || Singularity.falling(e)) continue;
            if (src == null) src = source(level, DEBRIS);
            e.hurtServer(level, src, 4.0f);
        }
    }
}
