package com.telrelin.alien;

import com.telrelin.airraid.Cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Player side of the alien arsenal: the blaster (hitscan bolt; the hit lands once the bolt
 * effect has travelled to the target) and the plasma grenade (a thrown snowball with the
 * plasma_grenade item model that explodes when it is gone or after 120 ticks).
 *
 * The blaster is raycast (no projectile entity), so its damage is applied explicitly to the
 * entity the ray hit.
 */
public final class EnergyWeapons {

    private EnergyWeapons() {}

    private static final double RANGE = 90.0;
    /**
     * The delay is derived from this value and should match the speed the client bolt effect is
     * drawn with.
     */
    private static final double BOLT_SPEED = 7.0; // blocks per tick; the hit waits for the bolt's travel time

    private record Hit(ServerLevel level, UUID shooter, UUID victim, int when, Vec3 pos) {}

    private static final List<Hit> HITS = new ArrayList<>();
    /**
     * Session tick counter that the scheduled hit times are compared against.
     */
    private static int clock = 0;

    private static final class Grenade {
        final ServerLevel level;
        final UUID id;
        /** Who threw the grenade; credited with the explosion. */
        final UUID thrower;
        Vec3 last;
        int age = 0;

        Grenade(ServerLevel level, UUID id, UUID thrower, Vec3 start) {
            this.level = level;
            this.id = id;
            this.thrower = thrower;
            this.last = start;
        }
    }

    private static final List<Grenade> GRENADES = new ArrayList<>();

    // ===== blaster ============================================================

    public static void fireBlaster(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 dir = p.getViewVector(1.0f);
        Vec3 end = eye.add(dir.scale(RANGE));

        BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The entity search is limited to the segment up to the first block, so walls block hits.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // The box covers the whole ray plus 1.5 blocks; the entity test itself runs along eye→end.
        AABB box = p.getBoundingBox().expandTowards(dir.scale(RANGE)).inflate(1.5);
        EntityHitResult ent = ProjectileUtil.getEntityHitResult(p, eye, end, box,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && e != p, RANGE * RANGE);

        Vec3 hitPos = ent != null ? ent.getLocation() : end;
        // muzzle origin: player's right hand, not eye-center
        Vec3 right = new Vec3(-dir.z, 0, dir.x).normalize();
        Vec3 muzzle = eye.add(dir.scale(0.8)).add(right.scale(0.32)).add(0, -0.25, 0);
        com.telrelin.core.FxNet.send(level, "bolt", muzzle.x, muzzle.y, muzzle.z, 160,
                com.telrelin.core.FxNet.f(hitPos.x) + "," + com.telrelin.core.FxNet.f(hitPos.y) + "," + com.telrelin.core.FxNet.f(hitPos.z) + "," + com.telrelin.core.FxNet.f(BOLT_SPEED));
        Cmd.run(level, "playsound chaos_mod:blaster player @a %.2f %.2f %.2f 1.2 %.2f",
                p.getX(), p.getY(), p.getZ(), 0.9 + level.getRandom().nextDouble() * 0.2);

        // delay the hit by the bolt's travel time, in whole ticks (at least one)
        int delay = (int) Math.max(1, muzzle.distanceTo(hitPos) / BOLT_SPEED);
        if (ent != null) HITS.add(new Hit(level, p.getUUID(), ent.getEntity().getUUID(),
                clock + delay, hitPos));
        // A null-victim entry triggers only the impact burst when it comes due.
        HITS.add(new Hit(level, null, null, clock + delay, hitPos)); // always shows the impact FX
    }

    // ===== plasma grenade ====================================================

    public static void throwGrenade(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 v = p.getViewVector(1.0f).scale(1.35).add(0, 0.12, 0);
        UUID id = UUID.randomUUID();
        // Packed into four ints, high word first, as the summon NBT expects.
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        long om = p.getUUID().getMostSignificantBits(), ol = p.getUUID().getLeastSignificantBits();
        // summoned with a known UUID so it can be tracked
        Cmd.run(level, "summon minecraft:snowball %.3f %.3f %.3f "
                + "{UUID:[I;%d,%d,%d,%d],Owner:[I;%d,%d,%d,%d],Motion:[%.3fd,%.3fd,%.3fd],"
                + "Item:{id:\"minecraft:echo_shard\",count:1,components:{\"minecraft:item_model\":\"chaos_mod:plasma_grenade\"}}}",
                eye.x, eye.y - 0.1, eye.z,
                (int) (m >> 32), (int) m, (int) (l >> 32), (int) l,
                (int) (om >> 32), (int) om, (int) (ol >> 32), (int) ol,
                v.x, v.y, v.z);
        Cmd.run(level, "playsound minecraft:entity.snowball.throw player @a %.2f %.2f %.2f 1 0.6",
                p.getX(), p.getY(), p.getZ());
        GRENADES.add(new Grenade(level, id, p.getUUID(), eye));
    }

    private static void explode(Grenade g) {
        Vec3 c = g.last;
        // the thrower, if still present, is the source of the explosion
        Entity thrower = g.level.getEntity(g.thrower);
        g.level.explode(thrower, c.x, c.y, c.z, 3.4f, net.minecraft.world.level.Level.ExplosionInteraction.MOB);
        com.telrelin.core.FxNet.send(g.level, "burst", c.x, c.y, c.z, 160, "5,0.35,1,0.45,26");
        com.telrelin.core.FxNet.send(g.level, "ring", c.x, c.y - 0.5, c.z, 160, "9,22,0.4,0.9,0.5");
        Cmd.run(g.level, "playsound chaos_mod:plasma_blast player @a %.2f %.2f %.2f 3 1", c.x, c.y, c.z);
    }

    // ===== tick ===============================================================

    public static void tick() {
        clock++;
        for (java.util.Iterator<Hit> it = HITS.iterator(); it.hasNext(); ) {
            Hit h = it.next();
            if (h.when() > clock) continue;
            it.remove();
            if (h.victim() == null) {
                com.telrelin.core.FxNet.send(h.level(), "burst", h.pos().x, h.pos().y, h.pos().z, 96, "1.2,0.4,1,0.5,10");
                continue;
            }
            Entity v = h.level().getEntity(h.victim());
            Entity s = h.level().getEntity(h.shooter());
            // The damage is skipped if the shooter has logged out or the victim died during the
            // delay.
            if (v instanceof LivingEntity le && le.isAlive() && s instanceof ServerPlayer sp) {
                le.hurtServer(h.level(), sp.damageSources().playerAttack(sp), 9.0f);
            }
        }

        for (java.util.Iterator<Grenade> it = GRENADES.iterator(); it.hasNext(); ) {
            Grenade g = it.next();
            g.age++;
            Entity e = g.level.getEntity(g.id);
            // A snowball is removed on impact, so it disappearing is how a landing is detected.
            boolean gone = e == null || !e.isAlive();
            if (gone || g.age >= 120) { // landed/vanished, or the 120-tick fuse ran out
                // Only reached on a fuse timeout with the entity still alive; it is killed so it
                // does not keep flying.
                if (e != null) Cmd.run(g.level, "kill %s", g.id);
                // Explodes at the last recorded position, which lags the true impact point by up
                // to one tick.
                explode(g);
                it.remove();
                continue;
            }
            g.last = e.position();
            if (g.age % 2 == 0) { // micro engine glow
                Cmd.run(g.level, "particle minecraft:glow %.2f %.2f %.2f 0.05 0.05 0.05 0 2 force",
                        g.last.x, g.last.y, g.last.z);
            }
        }
    }

    public static void resetSession() {
        // Pending hits are dropped with no damage. Grenades stop being tracked without exploding.
        HITS.clear();
        GRENADES.clear();
        clock = 0;
    }
}
