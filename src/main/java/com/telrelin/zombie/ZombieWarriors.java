/*
 * Turns some loaded zombies and husks into stronger warrior mobs and runs their two special
 * attacks each tick. onLoad and forceWarrior only queue candidates in PENDING. tick drains that
 * queue, rolls each entry against the chaos-level chance (forced entries skip the roll), and buffs
 * each winner through console commands in makeWarrior, recording it in WARRIORS. The same tick
 * then counts down each warrior's cooldowns and picks slash at close range or cleave at middle
 * range. All state is static and shared, and resetSession clears both collections.
 */
package com.telrelin.zombie;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.ChaosLevel;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ewolucja zombie: czesc zombie/husk staje sie wojownikami
 *  (wieksze, silniejsze, z atakami slash i cleave). */
public final class ZombieWarriors {
    private ZombieWarriors() {}

    /** Szansa warrior wg ChaosLevel (0..5). */
    private static final int[] CHANCE_PERCENT = {0, 0, 15, 25, 35, 50};

    /**
     * Tracking record for one warrior. The cooldowns count tick calls and start at 40 and 100, so
     * a new warrior waits before its first move.
     */
    private static final class Warrior {
        final ServerLevel level;
        final UUID id;
        int slashCd = 40;
        int cleaveCd = 100;

        Warrior(ServerLevel level, UUID id) {
            this.level = level;
            this.id = id;
        }
    }

    /**
     * Registered warriors by UUID. An entry outlives its entity's unload and is removed only when
     * tick finds the entity dead or not a Mob, or by resetSession.
     */
    private static final Map<UUID, Warrior> WARRIORS = new HashMap<>();
    /** {level, uuid, forced}: kandydaci do rolla; robimy w nastepnym ticku. */
    private static final List<Object[]> PENDING = new ArrayList<>();

    /**
     * Queues every zombie and husk seen loading as unforced; the chance roll waits for tick.
     */
    public static void onLoad(Entity e, ServerLevel level) {
        if (e.getType() == EntityTypes.ZOMBIE || e.getType() == EntityTypes.HUSK) {
            PENDING.add(new Object[]{level, e.getUUID(), false});
        }
    }

    /** Jawne przeksztalcenie konkretnego moba. */
    public static void forceWarrior(ServerLevel level, UUID id) {
        // A forced entry bypasses the chance roll, but tick still rejects ids that are already
        // registered or that don't resolve to a LivingEntity.
        PENDING.add(new Object[]{level, id, true});
    }

    public static void tick(MinecraftServer server) {
        if (!PENDING.isEmpty()) {
            // Works on a copy and clears the queue first, so the loop never iterates the list that
            // onLoad and forceWarrior append to.
            List<Object[]> todo = new ArrayList<>(PENDING);
            PENDING.clear();
            for (Object[] p : todo) {
                ServerLevel level = (ServerLevel) p[0];
                UUID id = (UUID) p[1];
                boolean force = (boolean) p[2];
                // The level indexes the six-entry table, so it must stay in 0..5. Levels 0 and 1
                // give chance 0, so only forced entries pass.
                int chance = CHANCE_PERCENT[ChaosLevel.get(level)];
                // The roll comes from the UUID hash, so it is the same for a mob every time at a
                // given chance. For example, a hash of -7 gives floorMod 93, which passes only if
                // the chance is above 93, so never with this table.
                boolean lucky = Math.floorMod(id.hashCode(), 100) < chance;
                if (!force && !lucky) continue;
                // Skipping registered ids keeps a reloaded warrior from being buffed twice.
                if (WARRIORS.containsKey(id) || !(level.getEntity(id) instanceof LivingEntity)) continue;
                makeWarrior(level, id);
            }
        }

        Iterator<Warrior> it = WARRIORS.values().iterator();
        while (it.hasNext()) {
            Warrior w = it.next();
            Entity e = w.level.getEntity(w.id);
            // An unloaded warrior is kept for its reload; entries whose entity is dead or not a Mob
            // are dropped.
            if (e == null) continue;
            if (!(e instanceof Mob mob) || !mob.isAlive()) { it.remove(); continue; }
            // Cooldowns keep falling while there is no target and can go negative, so a move is
            // ready as soon as a target appears.
            w.slashCd--;
            w.cleaveCd--;
            LivingEntity target = mob.getTarget();
            if (target == null || !target.isAlive()) continue;
            double d = mob.distanceTo(target);
            // Slash covers under 5 blocks and cleave covers 6 to 22. The 5 to 6 band triggers
            // neither.
            if (d < 5.0 && w.slashCd <= 0) {
                slash(w.level, mob);
                w.slashCd = 45;
            } else if (d > 6.0 && d < 22.0 && w.cleaveCd <= 0) {
                cleave(w.level, mob, target);
                w.cleaveCd = 170;
            }
        }
    }

    // --- przeksztalcenie -------------------------------------------------

    private static void makeWarrior(ServerLevel level, UUID id) {
        String u = id.toString();
        // Buffs are addressed by UUID string. setHealth afterwards fills the mob to the new 80
        // maximum.
        Cmd.run(level, "attribute %s minecraft:scale base set 1.9", u);
        Cmd.run(level, "attribute %s minecraft:max_health base set 80", u);
        Cmd.run(level, "attribute %s minecraft:attack_damage base set 11", u);
        Cmd.run(level, "attribute %s minecraft:armor base set 12", u);
        Cmd.run(level, "attribute %s minecraft:knockback_resistance base set 0.7", u);
        Cmd.run(level, "attribute %s minecraft:movement_speed base set 0.27", u);
        Cmd.run(level, "item replace entity %s weapon.mainhand with minecraft:netherite_sword", u);
        Cmd.run(level, "item replace entity %s armor.head with minecraft:netherite_helmet", u);
        Cmd.run(level, "item replace entity %s armor.chest with minecraft:netherite_chestplate", u);
        Cmd.run(level, "item replace entity %s armor.legs with minecraft:iron_leggings", u);
        Cmd.run(level, "data merge entity %s {CustomName:\"Zombie Warrior\",PersistenceRequired:1b}", u);
        if (level.getEntity(id) instanceof LivingEntity le) le.setHealth(80.0F);
        WARRIORS.put(id, new Warrior(level, id));
    }

    // --- moves -----------------------------------------------------------

    /** Slash: wachlarzowy cios w konus przed nim + efekt slash. */
    private static void slash(ServerLevel level, Mob mob) {
        double yaw = Math.toRadians(mob.getYRot());
        // Forward vector from yaw. For example, yaw 90 gives (-1, 0, 0).
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 c = mob.position().add(0, mob.getBbHeight() * 0.55, 0);
        FxNet.send(level, "slash", c.x, c.y, c.z, 80.0,
                FxNet.f(mob.getYRot()) + ",3.6");
        Cmd.run(level, "playsound chaos_mod:slash hostile @a %.1f %.1f %.1f 1.5 0.8",
                c.x, c.y, c.z);
        Cmd.run(level, "playsound minecraft:entity.player.attack.sweep hostile @a %.1f %.1f %.1f 1.5 0.6",
                c.x, c.y, c.z);
        // The inflated box only gathers candidates; the 5.2 distance check trims them to a radius.
        AABB box = mob.getBoundingBox().inflate(5.0);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, box,
                x -> x != mob && x.isAlive())) {
            if (v.getType() == EntityTypes.ZOMBIE || v.getType() == EntityTypes.HUSK) continue;
            Vec3 to = v.position().subtract(mob.position());
            double dist = to.length();
            // Near-zero offsets are skipped because they have no usable direction to normalize.
            if (dist > 5.2 || dist < 0.01) continue;
            // A dot product of at least 0.2 keeps victims within about 78 degrees of the facing.
            if (to.normalize().dot(fwd) < 0.2) continue; // tylko konus przed nim
            FxNet.hurt(level, v, 12.0F);
            // Knockback is 1.1 outward from the warrior plus 0.45 upward.
            Vec3 kb = to.normalize().scale(1.1).add(0, 0.45, 0);
            if (v instanceof ServerPlayer p) FxNet.push(p, kb);
            else v.setDeltaMovement(v.getDeltaMovement().add(kb));
        }
    }

    /** Cleave: linia evoker-fangs w strone celu. */
    private static void cleave(ServerLevel level, Mob mob, LivingEntity target) {
        Vec3 dir = target.position().subtract(mob.position());
        // The direction is flattened to horizontal so the fang line follows the ground.
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        Cmd.run(level, "playsound chaos_mod:earth_crack hostile @a %.1f %.1f %.1f 2 0.8",
                mob.getX(), mob.getY(), mob.getZ());
        Cmd.run(level, "playsound minecraft:entity.zombie.break_wooden_door hostile @a %.1f %.1f %.1f 2 0.5",
                mob.getX(), mob.getY(), mob.getZ());
        // Sixteen fangs spaced 1.3 blocks apart reach 20.8 blocks, inside the 22 cleave limit.
        // Warmup i delays each fang one step more, so the line ripples outward.
        for (int i = 1; i <= 16; i++) {
            double x = mob.getX() + dir.x * i * 1.3;
            double z = mob.getZ() + dir.z * i * 1.3;
            int y = FxNet.groundY(level, x, z);
            Cmd.run(level, "summon minecraft:evoker_fangs %.2f %d %.2f {Warmup:%d}",
                    x, y, z, i);
            // An explosion particle appears on every other fang.
            if ((i & 1) == 0) Cmd.run(level, "particle minecraft:explosion %.2f %.2f %.2f 0.2 0.1 0.2 0 1",
                    x, y + 0.3, z);
        }
    }

    /**
     * Only the tracking is cleared; buffs already applied to entities remain.
     */
    public static void resetSession() {
        WARRIORS.clear();
        PENDING.clear();
    }
}
