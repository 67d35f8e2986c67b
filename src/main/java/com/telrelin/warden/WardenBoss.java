/*
 * Turns wardens into scripted boss fights and drives each one once per server tick. A warden is
 * queued in PENDING when it is loaded or summoned, and the next tick adopts it. Adoption raises
 * its attributes through server commands and creates a Boss record with a bar and a display model.
 * After that, tickBoss keeps the model and bar following the warden, runs any active domain, and
 * advances the one running ability until its tick method reports it is done. When no ability is
 * running, it counts down a cooldown and picks the next ability from distance, health and chance.
 * A Boss whose tick returns false is torn down and dropped. All of this state lives in static
 * lists shared across every level.
 */
package com.telrelin.warden;

import com.telrelin.airraid.Cmd;
import com.telrelin.airraid.DisplayModels;
import com.telrelin.alien.Singularity;
import com.telrelin.core.BossBar;
import com.telrelin.core.ChaosLevel;
import com.telrelin.core.FxNet;
import com.telrelin.sky.GodModels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * THE WARDEN — final boss:
 *  • 1024 HP, knockback-immune, with a boss bar.
 *  • UNDERWORLD CHAINS — chains bind a target, wear it down and drag it toward the Warden.
 *  • UNDERWORLD DOMAIN — a zone the Warden is boosted in; players caught in it are
 *    pulled back when they try to leave and are darkened and weakened.
 *  • UNDERWORLD SMASH — a leap and ground-pound that shatters the floor.
 *  • RAM    — a charge that breaks terrain and throws whoever it hits.
 *  • JUDGMENT — a giant sword raised and brought down along a line toward the target.
 */
public final class WardenBoss {
    private WardenBoss() {}

    /**
     * Used as the max_health attribute and the starting health, as the bar's maximum, and as the
     * base for the 60% low-health threshold (614.4).
     */
    private static final float MAX_HP = 1024.0f;
    /**
     * Gives each Boss a distinct id, so each bar name and display-model tag is unique.
     * resetSession leaves it unchanged.
     */
    private static int nextId = 1;
    /** Wardens waiting to be adopted as bosses on the next server tick.
     *  Entry = {level, uuid, adopt regardless of chaos level}. */
    private static final List<Object[]> PENDING = new ArrayList<>();
    /**
     * Active fights. An entry stays here until tickBoss returns false for it.
     */
    private static final List<Boss> BOSSES = new ArrayList<>();

    enum Ability { NONE, CHAINS, DOMAIN, SMASH, RAM, JUDGMENT }

    /**
     * Per-fight state. The ability fields are reset by start and are read only while the matching
     * ability runs.
     */
    static final class Boss {
        final int id;
        final ServerLevel level;
        final UUID warden;
        final BossBar bar;
        int age = 0;
        /**
         * Ticks left before the next ability may start. It counts down only while a target exists
         * and no ability is running, so the first ability comes no sooner than 60 such ticks.
         */
        int cooldown = 60;
        /**
         * Ticks since the current ability started. start sets it to 0 and tickBoss raises it
         * before each ability tick, so ability code first sees 1.
         */
        int t = 0;
        /**
         * Decremented every tick, including during other abilities. So JUDGMENT can first be
         * picked at boss age 500, and then again 700 ticks after each use.
         */
        int judgmentCd = 500;            // long cooldown on the ultimate
        // ability state
        Ability ability = Ability.NONE;
        /**
         * UUID of the target when the ability started. Only CHAINS reads it, so the chains stay on
         * one player even if the warden retargets.
         */
        UUID victim;
        /**
         * Ground-level centre of the current domain. Only meaningful while domainLeft is above 0.
         */
        Vec3 domainCenter;
        int domainLeft = 0;
        /**
         * Players caught when the domain opened. Players who arrive later are never added.
         */
        final Set<UUID> trapped = new HashSet<>();
        /**
         * Unit horizontal vector from the warden toward the target, fixed when the ability starts.
         */
        Vec3 dir;
        /**
         * Target position at start. JUDGMENT overwrites it with the sword pivot, which becomes the
         * start of the strike line.
         */
        Vec3 lockPos;
        /**
         * Entities already struck by the current RAM. Cleared in start, so each ram damages an
         * entity at most once.
         */
        final Set<UUID> hit = new HashSet<>();
        /**
         * Non-null only during JUDGMENT. Removed and nulled when the ability ends or the boss is
         * torn down.
         */
        JudgmentSword sword;
        final String lordTag;
        float swordYaw;
        double swordLen;

        Boss(int id, ServerLevel level, UUID warden) {
            this.id = id; this.level = level; this.warden = warden;
            // Tag carried by the display-model entities. tickBoss teleports them by this tag and
            // teardown removes them by it.
            this.lordTag = "chaos_lord_" + id;
            this.bar = new BossBar(level, "warden_" + id, "The Warden, Lord of the Underworld",
                    "purple", (int) MAX_HP, 80);
        }
    }

    /** onLoad: queue a loaded warden for adoption as a boss; at chaos level 4+ it also
     *  loses its ability to dig away. */
    public static void onLoad(Entity e, ServerLevel level) {
        // Only vanilla wardens qualify. Adoption itself waits for the next tick.
        if (e.getType() != EntityTypes.WARDEN) return;
        if (ChaosLevel.get(level) >= 4) preventBurrowing(e);
        // Not forced: tick adopts this entry only if the chaos level is still 4 or more at that
        // moment.
        PENDING.add(new Object[]{level, e.getUUID(), false});
    }

    /** Summon a boss warden 14 blocks ahead of the player. */
    public static void spawnNear(ServerLevel level, ServerPlayer p) {
        // Minecraft yaw 0 faces +z. Yaw 0 places the warden at z+14, and yaw 90 places it at x-14.
        double yaw = Math.toRadians(p.getYRot());
        double x = p.getX() - Math.sin(yaw) * 14;
        double z = p.getZ() + Math.cos(yaw) * 14;
        UUID u = UUID.randomUUID();
        // The summon NBT takes the UUID as four ints, high word first. Casting a long to int keeps
        // its low 32 bits, so (int)(m >> 32) is the top word and (int) m is the next one.
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        Cmd.run(level, "summon minecraft:warden %.2f %d %.2f {UUID:[I;%d,%d,%d,%d],PersistenceRequired:1b}",
                x, FxNet.groundY(level, x, z), z, (int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
        // The entity may not be found yet. preventBurrowing ignores anything that is not a Warden,
        // including null.
        preventBurrowing(level.getEntity(u));
        // Forced entries are adopted whatever the chaos level.
        PENDING.add(new Object[]{level, u, true});     // always an intended boss
    }

    /** Keep the warden from digging back underground and despawning, which would
     *  pull the boss out of the fight. */
    private static void preventBurrowing(Entity entity) {
        if (entity instanceof Warden warden) {
            // Setting the 1200-tick cooldown does not stop the dig for good by itself. tickBoss
            // calls this every tick, so the cooldown is renewed long before it can expire.
            warden.setPersistenceRequired();
            // refreshing the dig cooldown keeps the dig behaviour from ever starting
            warden.getBrain().setMemoryWithExpiry(MemoryModuleType.DIG_COOLDOWN,
                    Unit.INSTANCE, 20 * 60L);
        }
    }

    public static void tick(MinecraftServer server) {
        // adopt queued wardens one tick after they were loaded or summoned
        if (!PENDING.isEmpty()) {
            // Takes a copy and clears the queue before looping, so anything queued during the loop
            // waits for the next tick.
            var todo = new ArrayList<>(PENDING);
            PENDING.clear();
            for (Object[] p : todo) {
                ServerLevel level = (ServerLevel) p[0];
                UUID u = (UUID) p[1];
                boolean forced = (boolean) p[2];
                // Also catches a duplicate within the same batch, because makeBoss adds to BOSSES
                // before the next entry is checked.
                if (BOSSES.stream().anyMatch(b -> b.warden.equals(u))) continue;  // already a boss
                // An entry whose entity has gone, or whose level's chaos has dropped, is discarded
                // rather than kept for later.
                if ((forced || ChaosLevel.get(level) >= 4)
                        && level.getEntity(u) instanceof LivingEntity) makeBoss(level, u);
            }
        }
        Iterator<Boss> it = BOSSES.iterator();
        while (it.hasNext()) {
            Boss b = it.next();
            // Teardown removes the bar, the display model and any live sword before the entry is
            // dropped, so none of them outlive the fight.
            if (!tickBoss(b)) {
                b.bar.remove();
                DisplayModels.remove(b.level, b.lordTag);
                if (b.sword != null) b.sword.remove();
                it.remove();
            }
        }
    }

    private static void makeBoss(ServerLevel level, UUID u) {
        String s = u.toString();
        // Raising max_health does not refill current health. That is why setHealth(MAX_HP) follows
        // once the entity is found.
        Cmd.run(level, "attribute %s minecraft:max_health base set %.0f", s, MAX_HP);
        Cmd.run(level, "attribute %s minecraft:attack_damage base set 45", s);
        Cmd.run(level, "attribute %s minecraft:movement_speed base set 0.42", s);
        Cmd.run(level, "attribute %s minecraft:knockback_resistance base set 1", s);
        Cmd.run(level, "attribute %s minecraft:armor base set 30", s);
        Cmd.run(level, "attribute %s minecraft:scale base set 1.35", s);
        Cmd.run(level, "attribute %s minecraft:follow_range base set 64", s);
        Cmd.run(level, "effect give %s minecraft:resistance infinite 1 true", s);
        Cmd.run(level, "data merge entity %s {CustomName:{\"text\":\"The Warden, Lord of the Underworld\",\"color\":\"dark_purple\",\"bold\":true},PersistenceRequired:1b}", s);
        preventBurrowing(level.getEntity(u));
        if (level.getEntity(u) instanceof LivingEntity living) {
            living.setHealth(MAX_HP);
            Cmd.run(level, "playsound minecraft:entity.warden.emerge hostile @a %.1f %.1f %.1f 4 0.8",
                    living.getX(), living.getY(), living.getZ());
            // The times and subtitle are sent before the title because the subtitle only appears
            // when a title is shown. The same order is used in announce.
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..80] times 10 60 20",
                    living.getX(), living.getY(), living.getZ());
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..80] subtitle {\"text\":\"Lord of the Underworld\",\"color\":\"dark_aqua\"}",
                    living.getX(), living.getY(), living.getZ());
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..80] title {\"text\":\"THE WARDEN\",\"color\":\"dark_purple\",\"bold\":true}",
                    living.getX(), living.getY(), living.getZ());
        }
        // Created and registered even if the entity lookup fails. In that case no display model is
        // summoned for the tag.
        Boss b = new Boss(nextId++, level, u);
        if (level.getEntity(u) instanceof LivingEntity living)
            DisplayModels.summon(level, GodModels.UNDERWORLD_LORD,
                    living.getX(), living.getY(), living.getZ(), living.getYRot(), 1f, b.lordTag, false);
        BOSSES.add(b);
    }

    private static boolean tickBoss(Boss b) {
        // a warden taken by the singularity ends the fight
        if (Singularity.captured(b.warden)) return false;
        b.age++;
        ServerLevel level = b.level;
        Entity e = level.getEntity(b.warden);
        // An unloaded warden (null) ends the fight with no effects. A dead or non-Mob entity gets
        // the burst and the fallen title at its position.
        if (!(e instanceof Mob w) || !w.isAlive()) {
            if (e != null) {
                FxNet.send(level, "burst", e.getX(), e.getY() + 2, e.getZ(), 200, "8,0.2,0.9,1,40");
                Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..100] title {\"text\":\"The Warden has fallen!\",\"color\":\"aqua\",\"bold\":true}",
                        e.getX(), e.getY(), e.getZ());
            }
            return false;
        }
        preventBurrowing(w);
        // The bar is refreshed every 10 ticks (twice a second). The model teleport below runs
        // every tick so it never lags behind.
        if (b.age % 10 == 0) b.bar.update(w.getX(), w.getY(), w.getZ(), w.getHealth());
        // the display model follows the warden
        Cmd.run(level, "execute as @e[tag=%s] run tp @s %.3f %.3f %.3f %.1f 0",
                b.lordTag, w.getX(), w.getY(), w.getZ(), w.yBodyRot);
        if (b.age % 6 == 0)
            Cmd.run(level, "particle minecraft:soul_fire_flame %.2f %.2f %.2f 0.7 1.2 0.7 0.01 3",
                    w.getX(), w.getY() + 2, w.getZ());

        // Nearest player within 48 blocks, or null. A null target blocks new abilities but does
        // not stop one already running.
        ServerPlayer target = FxNet.nearestAny(level, w.position(), 48);
        // retarget the nearest player every 2 seconds, even while an ability runs
        if (target != null && b.age % 40 == 0) w.setTarget(target);

        b.judgmentCd--;
        // The domain is ticked apart from the ability switch, so it keeps pulling and weakening
        // players while later abilities run.
        if (b.domainLeft > 0) tickDomain(b, w);

        // ---- ability in progress ----
        if (b.ability != Ability.NONE) {
            b.t++;
            boolean done = false;
            switch (b.ability) {
                case CHAINS   -> done = tickChains(b, w);
                // DOMAIN only sets things up in start. It holds the ability slot for 21 ticks, and
                // the domain itself lasts 320.
                case DOMAIN   -> done = b.t > 20;
                case SMASH    -> done = tickSmash(b, w);
                case RAM      -> done = tickRam(b, w);
                case JUDGMENT -> done = tickJudgment(b, w);
                default -> done = true;
            }
            // The next ability comes 50 to 89 ticks after this one ends.
            if (done) { b.ability = Ability.NONE; b.cooldown = 50 + level.getRandom().nextInt(40); }
            return true;
        }

        // ---- start an ability ----
        if (target != null && --b.cooldown <= 0) {
            RandomSource r = level.getRandom();
            double d = w.distanceTo(target);
            boolean low = w.getHealth() < MAX_HP * 0.6f;
            Ability pick;
            // JUDGMENT wins whenever it is off cooldown and health is below 614.4. At higher
            // health it takes a 1-in-4 roll. DOMAIN needs no active domain, a target within 16
            // blocks and its own 1-in-4 roll.
            if (b.judgmentCd <= 0 && (low || r.nextInt(4) == 0)) pick = Ability.JUDGMENT;
            else if (b.domainLeft <= 0 && d < 16 && r.nextInt(4) == 0) pick = Ability.DOMAIN;
            else if (d > 12) { int k = r.nextInt(3); pick = k == 0 ? Ability.CHAINS : k == 1 ? Ability.RAM : Ability.SMASH; }
            else { int k = r.nextInt(3); pick = k == 0 ? Ability.SMASH : k == 1 ? Ability.RAM : Ability.CHAINS; }
            start(b, w, target, pick);
        }
        return true;
    }

    private static void start(Boss b, Mob w, ServerPlayer target, Ability a) {
        ServerLevel level = b.level;
        b.ability = a; b.t = 0; b.victim = target.getUUID(); b.hit.clear();
        Vec3 to = target.position().subtract(w.position());
        // Falls back to +x when the target is almost directly above or below, so normalize is
        // never given a near-zero vector.
        b.dir = new Vec3(to.x, 0, to.z).lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(to.x, 0, to.z).normalize();
        b.lockPos = target.position();
        switch (a) {
            case CHAINS -> {
                FxNet.send(level, "chain", w.getX(), w.getY(), w.getZ(), 120, w.getId() + "," + target.getId() + ",70");
                Cmd.run(level, "playsound minecraft:block.chain.break hostile @a %.1f %.1f %.1f 3 0.5", w.getX(), w.getY(), w.getZ());
                Cmd.run(level, "playsound minecraft:entity.warden.roar hostile @a %.1f %.1f %.1f 3 0.7", w.getX(), w.getY(), w.getZ());
                Cmd.run(level, "effect give %s minecraft:slowness 4 2 true", target.getUUID());
                Cmd.run(level, "effect give %s minecraft:mining_fatigue 4 2 true", target.getUUID());
                announce(level, target, "UNDERWORLD CHAINS");
            }
            case DOMAIN -> {
                b.domainCenter = new Vec3(w.getX(), FxNet.groundY(level, w.getX(), w.getZ()), w.getZ());
                b.domainLeft = 320; b.trapped.clear();
                for (ServerPlayer p : level.players())
                    if (p.position().distanceTo(b.domainCenter) < 22 && !p.isSpectator()) b.trapped.add(p.getUUID());
                FxNet.send(level, "domain", b.domainCenter.x, b.domainCenter.y, b.domainCenter.z, 150, "22,320");
                Cmd.run(level, "playsound chaos_mod:warden_domain hostile @a %.1f %.1f %.1f 6 1", w.getX(), w.getY(), w.getZ());
                // 16 seconds of strength and speed match the domain's 320 ticks.
                Cmd.run(level, "effect give %s minecraft:strength 16 2 true", b.warden);
                Cmd.run(level, "effect give %s minecraft:speed 16 1 true", b.warden);
                announce(level, target, "UNDERWORLD DOMAIN");
            }
            case SMASH -> {
                double dist = w.distanceTo(target);
                // The horizontal push grows with distance and is capped at 1.7. At 20 blocks it is
                // 1.3. From about 26 blocks on it is 1.7, always with 1.35 upward.
                Vec3 leap = b.dir.scale(Math.min(1.7, dist * 0.065)).add(0, 1.35, 0);
                w.setDeltaMovement(leap);
                Cmd.run(level, "playsound minecraft:entity.warden.sonic_charge hostile @a %.1f %.1f %.1f 3 0.6", w.getX(), w.getY(), w.getZ());
                announce(level, target, "UNDERWORLD SMASH");
            }
            case RAM -> {
                Cmd.run(level, "playsound minecraft:entity.warden.roar hostile @a %.1f %.1f %.1f 4 0.6", w.getX(), w.getY(), w.getZ());
                Cmd.run(level, "playsound minecraft:entity.ravager.roar hostile @a %.1f %.1f %.1f 4 0.5", w.getX(), w.getY(), w.getZ());
                announce(level, target, "RAM");
            }
            case JUDGMENT -> {
                b.judgmentCd = 700;
                // blade length follows the target's distance, between 14 and 42 blocks
                double dist = w.distanceTo(target);
                // Distance 5 gives 14 (11 clamped up), 20 gives 26, and 50 gives 42.
                b.swordLen = Math.max(14, Math.min(42, dist + 6));
                // dir (0,0,1) gives 0 degrees and dir (1,0,0) gives -90, matching Minecraft yaw.
                b.swordYaw = (float) Math.toDegrees(Math.atan2(-b.dir.x, b.dir.z));
                Vec3 pivot = w.position().add(b.dir.scale(1.5)).add(0, 5, 0);
                b.lockPos = pivot;   // the strike line starts under the sword's pivot
                b.sword = new JudgmentSword(level, pivot.x, pivot.y, pivot.z, b.swordYaw);
                // 3 seconds is 60 ticks, which holds the warden in place past the impact at t=44.
                Cmd.run(level, "effect give %s minecraft:slowness 3 9 true", b.warden);
                Cmd.run(level, "playsound minecraft:entity.warden.roar hostile @a %.1f %.1f %.1f 6 0.5", w.getX(), w.getY(), w.getZ());
                Cmd.run(level, "playsound minecraft:block.beacon.activate hostile @a %.1f %.1f %.1f 6 0.5", w.getX(), w.getY(), w.getZ());
                announce(level, target, "UNDERWORLD JUDGMENT");
            }
            default -> {}
        }
    }

    private static void announce(ServerLevel level, ServerPlayer near, String name) {
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..80] times 2 25 8", near.getX(), near.getY(), near.getZ());
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..80] subtitle {\"text\":\"%s\",\"color\":\"dark_aqua\",\"bold\":true}", near.getX(), near.getY(), near.getZ(), name);
        // Sends an empty main title so the subtitle set just before it is displayed.
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..80] title {\"text\":\"\"}", near.getX(), near.getY(), near.getZ());
    }

    // ===================== ABILITIES =====================

    /** Chains hurt the victim every half second, then drag it toward the Warden. */
    private static boolean tickChains(Boss b, Mob w) {
        // if the victim is gone or dead the sequence ends here
        ServerPlayer p = b.level.getServer().getPlayerList().getPlayer(b.victim);
        // Returning true also ends the ability early when the victim logs out. Its UUID then finds
        // no player.
        if (p == null || !p.isAlive()) return true;
        // t runs 1 to 70, so damage lands at t=10, 20, ..., 70: seven hits of 2.0.
        if (b.t % 10 == 0) FxNet.hurt(b.level, p, 2.0f);
        // the drag comes just before the chains end
        if (b.t == 68) {
            // Pull horizontally toward the warden, scaled to 1.6, plus a 0.45 lift.
            Vec3 d = w.position().subtract(p.position());
            FxNet.push(p, new Vec3(d.x, 0, d.z).normalize().scale(1.6).add(0, 0.45, 0));
            Cmd.run(b.level, "playsound minecraft:block.chain.place hostile @a %.1f %.1f %.1f 3 0.5", p.getX(), p.getY(), p.getZ());
        }
        return b.t >= 70;
    }

    /** Players trapped in the domain are teleported back inside when they reach its edge
     *  or climb too high, and are darkened and weakened every second. */
    private static void tickDomain(Boss b, Mob w) {
        b.domainLeft--;
        Vec3 c = b.domainCenter;
        // The same 22 used for trapping in start and sent to the domain effect.
        double R = 22.0;
        for (ServerPlayer p : b.level.players()) {
            if (!b.trapped.contains(p.getUUID()) || !p.isAlive()) continue;
            Vec3 off = p.position().subtract(c);
            double flat = Math.sqrt(off.x * off.x + off.z * off.z);
            // Triggers past 20.5 blocks horizontally, or more than 20 blocks above the centre.
            if (flat > R - 1.5 || p.getY() > c.y + R - 2.0) {
                // Moves the player to 18 blocks from the centre along the same bearing. At flat
                // 21, k is about 0.857. A player caught only by height with flat under 0.01 is set
                // on the centre column.
                double k = flat < 0.01 ? 0.0 : (R - 4) / flat;
                Cmd.run(b.level, "tp %s %.2f %.2f %.2f", p.getUUID(),
                        c.x + off.x * k, Math.min(p.getY(), c.y + R - 5.0),
                        c.z + off.z * k);
                Cmd.run(b.level, "playsound minecraft:block.sculk_shrieker.shriek hostile %s %.1f %.1f %.1f 1 0.7",
                        p.getUUID(), p.getX(), p.getY(), p.getZ());
            }
            // Applied every 20 ticks with a 3-second duration, so darkness and weakness never
            // lapse between refreshes.
            if (b.domainLeft % 20 == 0) {
                Cmd.run(b.level, "effect give %s minecraft:darkness 3 0 true", p.getUUID());
                Cmd.run(b.level, "effect give %s minecraft:weakness 3 0 true", p.getUUID());
            }
        }
        // Replays the sound at 300, 200 and 100 ticks left. Not at 0, when the domain closes.
        if (b.domainLeft % 100 == 0 && b.domainLeft > 0)
            Cmd.run(b.level, "playsound chaos_mod:warden_domain hostile @a %.1f %.1f %.1f 6 1", c.x, c.y, c.z);
    }

    private static boolean tickSmash(Boss b, Mob w) {
        ServerLevel level = b.level;
        // ground-pound: slam once it lands after the leap (or give up after 80 ticks)
        if (b.t >= 8 && w.onGround()) {
            double x = w.getX(), y = w.getY(), z = w.getZ();
            // shatter the floor in a flattened ellipsoid around the landing spot
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) for (int dy = -3; dy <= 1; dy++) {
                // dy is weighted by 2.5, so the crater is shallow. At dy=0 it reaches about 5
                // blocks out. At dy=-3 only dx²+dz² up to 3.5 remains.
                double dd = dx * dx + dz * dz + dy * dy * 2.5;
                if (dd > 26) continue;   // outside the ellipsoid
                // Coordinates are offset from the warden's exact position, so the crater follows
                // its fractional position rather than a block centre.
                BlockPos bp = BlockPos.containing(x + dx, y + dy, z + dz);
                if (FxNet.breakable(level, bp, 30.0f))
                    level.removeBlock(bp, false);
            }
            // the shockwave
            List<LivingEntity> vics = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(x - 10, y - 4, z - 10, x + 10, y + 6, z + 10),
                    en -> en != w && en.isAlive());
            for (LivingEntity v : vics) {
                double dist = v.distanceTo(w);
                // The box is square, so this trims it to a true 10-block radius.
                if (dist > 10) continue;
                // 40 damage at the centre, 25 at 5 blocks, 10 at the edge.
                FxNet.hurt(level, v, (float) (10.0 + 30.0 * (1.0 - dist / 10.0)));
                Vec3 out = v.position().subtract(w.position());
                Vec3 kb = new Vec3(out.x, 0, out.z).normalize().scale(1.4).add(0, 0.7, 0);
                if (v instanceof ServerPlayer p) FxNet.push(p, kb); else v.setDeltaMovement(kb);
            }
            FxNet.send(level, "smash", x, y, z, 160, "8");
            FxNet.shake(level, x, y, z, 70, 0.9);
            Cmd.run(level, "playsound minecraft:entity.generic.explode hostile @a %.1f %.1f %.1f 6 0.5", x, y, z);
            Cmd.run(level, "playsound minecraft:entity.warden.sonic_boom hostile @a %.1f %.1f %.1f 5 0.6", x, y, z);
            return true;
        }
        // Gives up after 80 ticks if the warden never lands.
        return b.t > 80;
    }

    private static boolean tickRam(Boss b, Mob w) {
        ServerLevel level = b.level;
        // t is 1 to 9 here: the warden is held still horizontally, and vertical motion is kept so
        // it can still fall.
        if (b.t < 10) {                              // wind-up
            w.setDeltaMovement(0, w.getDeltaMovement().y, 0);
            Cmd.run(level, "particle minecraft:cloud %.2f %.2f %.2f 0.6 0.1 0.6 0.05 4", w.getX(), w.getY() + 0.2, w.getZ());
            return false;
        }
        // Horizontal speed is forced to 1.15 every tick from t=10 to t=40, along the direction
        // fixed at start.
        Vec3 vel = b.dir.scale(1.15);
        w.setDeltaMovement(vel.x, w.getDeltaMovement().y, vel.z);
        w.setYRot((float) Math.toDegrees(Math.atan2(-b.dir.x, b.dir.z)));
        Cmd.run(level, "particle minecraft:cloud %.2f %.2f %.2f 0.8 0.3 0.8 0.02 6", w.getX(), w.getY() + 0.5, w.getZ());
        // break the blocks in front of the charge
        Vec3 front = w.position().add(b.dir.scale(1.6));
        for (int dy = 0; dy <= 3; dy++)
            for (int s = -1; s <= 1; s++) {
                // (-dir.z, dir.x) is the sideways unit vector. s from -1 to 1 and dy from 0 to 3
                // clear a 3-wide, 4-tall face 1.6 blocks ahead. With dir (0,0,1) the row runs
                // along x.
                BlockPos bp = BlockPos.containing(front.x - b.dir.z * s, w.getY() + dy, front.z + b.dir.x * s);
                if (FxNet.breakable(level, bp, 3.0f))
                    level.destroyBlock(bp, false);
            }
        // hit whoever's in the path, once each
        for (LivingEntity en : level.getEntitiesOfClass(LivingEntity.class, w.getBoundingBox().inflate(1.5),
                v -> v != w && v.isAlive())) {
            // Set.add returns false for an entity already hit this ram, so it is skipped.
            if (!b.hit.add(en.getUUID())) continue;
            FxNet.hurt(level, en, 30);
            // Throws along the charge direction rather than away from the warden. So everything
            // hit is carried the same way.
            Vec3 kb = b.dir.scale(2.2).add(0, 0.8, 0);
            if (en instanceof ServerPlayer p) {
                FxNet.push(p, kb);
                FxNet.sendTo(p, "shake", p.getX(), p.getY(), p.getZ(), "0.8");
            } else en.setDeltaMovement(kb);
            Cmd.run(level, "playsound minecraft:entity.player.attack.knockback hostile @a %.1f %.1f %.1f 3 0.5", en.getX(), en.getY(), en.getZ());
        }
        return b.t >= 40;   // lasts the warning (10) plus the charge (30)
    }

    // ---- THE JUDGMENT ----
    // The sword is raised, wound back and swung down; the strike lands at tick 44 and the
    // sword shrinks away before the ability ends.
    private static boolean tickJudgment(Boss b, Mob w) {
        // Tick at which the sword is removed and the ability ends, 17 ticks after the shrink pose.
        final int FADE = 112;
        ServerLevel level = b.level;
        JudgmentSword s = b.sword;
        // scale the sword model to the blade length
        double k = b.swordLen / 33.0;
        // Each pose fires on exactly one tick, so t must advance by one per call. Skipping a tick
        // would skip its step.
        switch (b.t) {
            case 1  -> s.pose(  0,  k, 22);   // raised high
            case 26 -> s.pose(-28,  k, 12);   // winding back
            case 38 -> {                      // commit
                s.pose( 45,  k,  3);
                Cmd.run(level, "playsound chaos_mod:judgment hostile @a %.1f %.1f %.1f 10 1", w.getX(), w.getY(), w.getZ());
            }
            case 41 -> s.pose( 96,  k,  3);   // down
            case 44 -> impact(b, w);          // ---- IMPACT ----
            case 95 -> s.pose( 96, 0.01, 15); // shrink to nothing
            default -> {}
        }
        // The sword is cleared here so tickBoss teardown does not remove it a second time.
        if (b.t >= FADE) { s.remove(); b.sword = null; return true; }
        return false;
    }

    /** The strike: explosions and damage along the blade's line from the locked point. */
    private static void impact(Boss b, Mob w) {
        ServerLevel level = b.level;
        // The strike starts at ground level under the pivot, not at the pivot's raised height.
        Vec3 start = new Vec3(b.lockPos.x, FxNet.groundY(level, b.lockPos.x, b.lockPos.z), b.lockPos.z);
        double len = b.swordLen;
        FxNet.send(level, "judgment", start.x, start.y, start.z, 250,
                FxNet.f(b.swordYaw) + "," + FxNet.f(len));
        FxNet.shake(level, start.x, start.y, start.z, 120, 1.0);
        FxNet.flash(level, start.x, start.y, start.z, 60, 0.35);
        // explosions every 4 blocks along the line
        for (double dd = 3; dd <= len; dd += 4) {
            // Every fourth block from 3 up to len. A 14-block blade gives 3, 7 and 11. A 42-block
            // blade gives ten explosions, from 3 to 39.
            Vec3 p = start.add(b.dir.scale(dd));
            level.explode(null, p.x, FxNet.groundY(level, p.x, p.z) + 0.5, p.z, 4.0f,
                    Level.ExplosionInteraction.TNT);
        }
        // damage only those close to the strike line
        Vec3 end = start.add(b.dir.scale(len));
        // A coarse axis-aligned box around the line, padded by 4 blocks sideways and spanning 6
        // below to 12 above. The exact test follows.
        AABB box = new AABB(Math.min(start.x, end.x) - 4, start.y - 6, Math.min(start.z, end.z) - 4,
                Math.max(start.x, end.x) + 4, start.y + 12, Math.max(start.z, end.z) + 4);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, box,
                en -> en != w && en.isAlive())) {
            Vec3 rel = v.position().subtract(start);
            // Dot product with the unit dir gives the distance along the line.
            double along = rel.x * b.dir.x + rel.z * b.dir.z;
            // The cross product gives the perpendicular distance. A target at along 10 and side 3
            // takes 60 damage; one at side 4 does not.
            double side = Math.abs(rel.x * b.dir.z - rel.z * b.dir.x);
            if (along > -2 && along < len + 2 && side < 3.5) FxNet.hurt(level, v, 60);
        }
    }

    /** Forget all pending and active bosses. */
    public static void resetSession() { PENDING.clear(); BOSSES.clear(); }
}
