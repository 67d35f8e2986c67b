/*
 * Runs two kinds of sky apparition, each built from a hidden husk driver and a visible mannequin
 * body. spawn summons both through commands with UUIDs chosen in advance and records the pair in
 * ALL and in lookup maps keyed by each UUID. tick periodically spawns new pairs near players and
 * calls step on every pair, which teleports the body onto the driver, fires abilities and drops
 * pairs that have lost a half. allowDamage routes hits on the body to the driver, and onDeath
 * handles the driver's death, dropping loot and counting Storm Spirit kills per player until
 * Aurelion.descend is called. setCloudMenEnabled and onLoad remove Cloud Spirits while they are
 * disabled.
 */
package com.telrelin.sky;

import com.telrelin.airraid.Cmd;
import com.telrelin.alien.Singularity;
import com.telrelin.core.ChaosItems;
import com.telrelin.core.CloudSettings;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The sky apparitions: an invisible husk DRIVER does all the AI, movement, targeting and
 * takes the damage, while a visible MANNEQUIN body is teleported onto it every tick.
 *
 * <ul>
 *   <li><b>Cloud Spirit</b> — a knockback gust that flings nearby players away and up;
 *       drops sky crystals.</li>
 *   <li><b>Storm Spirit</b> — electric apparition that calls lightning down on prey; may
 *       drop sky crystals and gold ingots.</li>
 * </ul>
 *
 * Cloud Spirits roam the overworld (when enabled), Storm Spirits infest the Skyworld realm.
 * Kill {@link #SPIRITS_FOR_GOD} Storm Spirits and {@link Aurelion} descends.
 */
public final class SkyMobs {
    private SkyMobs() {}

    enum Kind { CLOUD_MAN, STORM_SPIRIT }

    /** One sky apparition = a driver (AI brain) + a body (visible mannequin). */
    static final class Sky {
        final Kind kind;
        final ServerLevel level;
        /**
         * Both UUIDs are chosen before summoning so the commands can assign them and later lookups
         * can find the entities.
         */
        final UUID driver = UUID.randomUUID(), body = UUID.randomUUID();
        int age = 0;
        /**
         * First attack comes after 60 to 119 ticks.
         */
        int attackCd;
        /**
         * strikeT counts up from 0 while a strike is pending; -1 means none.
         */
        Vec3 strikeAt; int strikeT = -1;   // pending storm lightning
        Sky(Kind kind, ServerLevel level) {
            this.kind = kind; this.level = level;
            attackCd = 60 + level.getRandom().nextInt(60);
        }
    }

    /**
     * ALL drives the per-tick loop; the two maps must be changed together with it, as tick and
     * setCloudMenEnabled do.
     */
    private static final List<Sky> ALL = new ArrayList<>();
    private static final Map<UUID, Sky> BY_DRIVER = new HashMap<>();
    private static final Map<UUID, Sky> BY_BODY = new HashMap<>();

    /** Storm Spirits killed per player so far. */
    private static final Map<UUID, Integer> SPIRIT_KILLS = new HashMap<>();
    public static final int SPIRITS_FOR_GOD = 10;
    private static final String CLOUD_TAG = "chaos_cloud_man";

    /**
     * Builds the NBT int-array form of a UUID: the high then low 32 bits of the most significant
     * long, then the same for the least significant long.
     */
    private static String uuidNbt(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return String.format("[I;%d,%d,%d,%d]", (int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
    }

    public static void spawn(ServerLevel level, Kind kind, double x, double y, double z) {
        // With cloud men disabled, a Cloud Spirit spawn does nothing.
        if (kind == Kind.CLOUD_MAN && !CloudSettings.cloudMenEnabled(level)) return;
        Sky s = new Sky(kind, level);
        boolean storm = kind == Kind.STORM_SPIRIT;
        // Used for both max_health and the starting Health, so the driver starts at full health.
        double hp   = storm ? 46 : 30;
        // --- invisible driver: does the AI and movement and takes the damage ------------
        Cmd.run(level, "summon minecraft:husk %.2f %.2f %.2f "
                + "{UUID:%s,Tags:[\"chaos_part\",\"chaos_sky\"],CustomName:{\"text\":\"%s\",\"color\":\"%s\"},"
                + "Silent:1b,PersistenceRequired:1b,DeathLootTable:\"minecraft:empty\","
                + "CanPickUpLoot:0b,"
                + "active_effects:[{id:\"minecraft:invisibility\",amplifier:0,duration:-1,show_particles:0b}],"
                + "attributes:[{id:\"minecraft:movement_speed\",base:%sd},"
                + "{id:\"minecraft:follow_range\",base:48d},"
                + "{id:\"minecraft:max_health\",base:%.0fd},"
                + "{id:\"minecraft:attack_damage\",base:%sd}],"
                + "Health:%.0ff}",
                x, y, z, uuidNbt(s.driver),
                (storm ? "Storm Spirit" : "Cloud Spirit"), (storm ? "dark_aqua" : "white"),
                (storm ? "0.3" : "0.27"), hp, (storm ? "7" : "4"), hp);
        // --- the visible body, moved onto the driver every tick --------------------------
        Cmd.run(level, "summon minecraft:mannequin %.2f %.2f %.2f "
                + "{UUID:%s,Tags:[\"chaos_part\",\"chaos_sky\"],"
                + "CustomName:{\"text\":\"%s\",\"color\":\"%s\"},CustomNameVisible:1b,"
                + "immovable:1b,profile:{texture:\"chaos_mod:entity/%s\",model:\"wide\"}}",
                x, y, z, uuidNbt(s.body),
                (storm ? "Storm Spirit" : "Cloud Spirit"), (storm ? "dark_aqua" : "white"),
                (storm ? "storm_spirit" : "cloud_man"));
        // Tag Cloud Spirits so they can be found and removed when cloud men are disabled.
        if (!storm) {
            // If either entity cannot be found right after summoning it gets no tag; isCloudMan
            // then falls back to the chaos_sky tag plus the name.
            Entity driver = level.getEntity(s.driver), body = level.getEntity(s.body);
            if (driver != null) driver.addTag(CLOUD_TAG);
            if (body != null) body.addTag(CLOUD_TAG);
        }
        Cmd.run(level, "particle minecraft:cloud %.2f %.2f %.2f 0.5 1 0.5 0.02 25 force",
                x, y + 1.0, z);
        ALL.add(s);
        BY_DRIVER.put(s.driver, s);
        BY_BODY.put(s.body, s);
    }

    /** Damage to the body is passed on to the driver; the body itself takes none. */
    public static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Anything that is not a tracked body takes damage normally.
        Sky s = BY_BODY.get(entity.getUUID());
        if (s == null) return true;
        Entity attacker = source.getEntity();
        // Naming the attacker makes the driver's death source that entity, which onDeath checks
        // for a player.
        if (attacker != null)
            Cmd.run(s.level, "damage %s %.2f minecraft:player_attack by %s",
                    s.driver, amount, attacker.getUUID());
        else
            Cmd.run(s.level, "damage %s %.2f minecraft:generic", s.driver, amount);
        // Cancels the hit on the body itself.
        return false;
    }

    /** Spawns a Cloud Spirit. */
    public static void spawnCloudMan(ServerLevel level, double x, double y, double z) {
        spawn(level, Kind.CLOUD_MAN, x, y, z);
    }

    /**
     * Only drivers count; body UUIDs return false.
     */
    public static boolean isSkyMob(UUID u) { return BY_DRIVER.containsKey(u); }
    private static boolean isCloudMan(Entity entity) {
        return entity.entityTags().contains(CLOUD_TAG)
                || (entity.entityTags().contains("chaos_sky") && entity.getCustomName() != null
                        && entity.getCustomName().getString().equals("Cloud Spirit"));
    }

    public static void onLoad(Entity entity, ServerLevel level) {
        // Cloud Spirits loaded from disk while disabled are removed at once.
        if (isCloudMan(entity) && !CloudSettings.cloudMenEnabled(level))
            entity.discard();
    }

    public static void setCloudMenEnabled(MinecraftServer server, boolean enabled) {
        // The setting lives on the overworld, and spawn, tick and onLoad read it per level.
        CloudSettings.setCloudMenEnabled(server.overworld(), enabled);
        if (enabled) return;
        for (ServerLevel level : server.getAllLevels()) {
            // Collected first and discarded afterwards, so entities are not removed while being
            // iterated.
            List<Entity> remove = new ArrayList<>();
            for (Entity entity : level.getAllEntities())
                if (isCloudMan(entity)) remove.add(entity);
            remove.forEach(Entity::discard);
        }
        // Tracked Cloud Spirit pairs are also untracked; Storm Spirits are kept.
        Iterator<Sky> it = ALL.iterator();
        while (it.hasNext()) {
            Sky sky = it.next();
            if (sky.kind != Kind.CLOUD_MAN) continue;
            Entity driver = sky.level.getEntity(sky.driver), body = sky.level.getEntity(sky.body);
            if (driver != null) driver.discard();
            if (body != null) body.discard();
            BY_DRIVER.remove(sky.driver);
            BY_BODY.remove(sky.body);
            it.remove();
        }
    }

    // ===== natural roaming + realm infestation ================================
    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();

        // occasional spawns (every 15 seconds) near players
        if (now % 300 == 150) {
            for (ServerLevel level : server.getAllLevels()) {
                boolean realm = SkyRealm.inRealm(level);
                boolean overworld = level.dimension().equals(Level.OVERWORLD);
                if (!realm && !overworld) continue;
                // The realm always spawns; the overworld only when cloud men are enabled.
                if (!realm && !CloudSettings.cloudMenEnabled(level)) continue;
                RandomSource r = level.getRandom();
                for (ServerPlayer p : level.players()) {
                    if (p.isSpectator() || p.isCreative()) continue;
                    // Counts tracked apparitions in this level whose driver is loaded and within
                    // 64 blocks of this player.
                    long near = ALL.stream().filter(s -> s.level == level
                            && s.level.getEntity(s.driver) != null
                            && s.level.getEntity(s.driver).distanceTo(p) < 64).count();
                    int max = realm ? 5 : 3;
                    if (near >= max) continue;
                    // Overworld players get a spawn on only 1 in 3 checks.
                    if (!realm && r.nextInt(3) != 0) continue;
                    int n = realm ? 1 + r.nextInt(2) : 1;
                    for (int i = 0; i < n; i++) {
                        // Spawn point 18 to 36 blocks away at a random angle.
                        double a = r.nextDouble() * Math.PI * 2, d = 18 + r.nextDouble() * 18;
                        double x = p.getX() + Math.cos(a) * d, z = p.getZ() + Math.sin(a) * d;
                        int gy = FxNet.groundY(level, x, z);
                        // Skips ground near the bottom of the world and spots more than 30 blocks
                        // above or below the player.
                        if (gy <= level.getMinY() + 2 || Math.abs(gy - p.getY()) > 30) continue;
                        spawn(level, realm ? Kind.STORM_SPIRIT : Kind.CLOUD_MAN, x, gy, z);
                    }
                }
            }
        }

        Iterator<Sky> it = ALL.iterator();
        while (it.hasNext()) {
            Sky s = it.next();
            // A false from step untracks the pair from all three collections.
            if (!step(s)) {
                BY_DRIVER.remove(s.driver); BY_BODY.remove(s.body); it.remove();
            }
        }
    }

    /** Drive one pair a tick: body follows the brain, abilities fire. False = finished. */
    private static boolean step(Sky s) {
        s.age++;
        ServerLevel level = s.level;
        Entity driver = level.getEntity(s.driver), body = level.getEntity(s.body);
        // A driver captured by Singularity loses its body and is untracked; the driver itself is
        // not touched here.
        if (Singularity.captured(s.driver)) {
            if (body != null) body.discard();
            return false;
        }
        // Neither half found means their chunk is unloaded; the pair stays tracked for its reload.
        if (driver == null && body == null) return true;
        // A missing or dead driver ends the pair with a cloud puff and a kill of the body.
        if (driver == null || !driver.isAlive()) {
            if (body != null) {
                Cmd.run(level, "particle minecraft:cloud %.2f %.2f %.2f 0.4 0.9 0.4 0.05 40 force",
                        body.getX(), body.getY() + 1.0, body.getZ());
                Cmd.run(level, "kill %s", s.body);
            }
            return false;
        }
        // A body that is gone while the driver lives takes the driver with it.
        if (body == null) {
            Cmd.run(level, "kill %s", s.driver);
            return false;
        }

        // the body follows the driver: plant it on the driver every tick
        ServerPlayer target = FxNet.nearestTarget(level, driver.position(), 40);
        // Retargets only on ages 1, 21, 41 and so on, once a second.
        if (driver instanceof Mob mob && target != null && s.age % 20 == 1) mob.setTarget(target);
        // Yaw uses atan2(-dx, dz), with 0 facing +Z; a target due east (+X) gives atan2(-1, 0) =
        // -90 degrees.
        float yaw = target == null ? driver.getYRot()
                : (float) Math.toDegrees(Math.atan2(-(target.getX() - driver.getX()),
                                                     target.getZ() - driver.getZ()));
        // Pitch is always 0.
        Cmd.run(level, "tp %s %.3f %.3f %.3f %.1f 0",
                s.body, driver.getX(), driver.getY(), driver.getZ(), yaw);
        if (s.age % 15 == 0)
            Cmd.run(level, "particle minecraft:%s %.2f %.2f %.2f 0.3 0.6 0.3 0.01 2",
                    s.kind == Kind.STORM_SPIRIT ? "electric_spark" : "cloud",
                    driver.getX(), driver.getY() + 1.2, driver.getZ());

        // pending lightning fires here
        if (s.strikeT >= 0) {
            // The lightning falls 28 ticks after the call, matching the 28 sent with the bigtarget
            // warning; the spot is fixed at call time, so the prey can step away.
            s.strikeT++;
            if (s.strikeT == 28) {
                Cmd.run(level, "summon minecraft:lightning_bolt %.2f %.2f %.2f",
                        s.strikeAt.x, s.strikeAt.y, s.strikeAt.z);
                s.strikeT = -1;
            }
        }

        // The cooldown only counts down while a target is within 40 blocks.
        if (target != null && --s.attackCd <= 0) {
            RandomSource r = level.getRandom();
            double d = driver.distanceTo(target);
            // Cloud gust needs the target within 9 blocks and a strike within 28; out of range,
            // the check repeats in 20 ticks.
            if (s.kind == Kind.CLOUD_MAN && d < 9) {
                // cloud gust: knock the target away and up
                Vec3 away = target.position().subtract(driver.position()).normalize();
                FxNet.send(level, "burst", driver.getX(), driver.getY() + 1.2, driver.getZ(), 64,
                        "2.2,0.95,0.97,1,12");
                FxNet.send(level, "ring", target.getX(), target.getY(), target.getZ(), 64,
                        "6,14,0.92,0.94,0.98");
                // Pushes 1.4 horizontally along the away vector and 0.9 upward.
                FxNet.push(target, new Vec3(away.x * 1.4, 0.9, away.z * 1.4));
                FxNet.hurt(level, target, 3.0f);
                Cmd.run(level, "playsound minecraft:entity.breeze.wind_burst hostile @a %.1f %.1f %.1f 1.5 0.8",
                        driver.getX(), driver.getY(), driver.getZ());
                s.attackCd = 70 + r.nextInt(50);
            } else if (s.kind == Kind.STORM_SPIRIT && d < 28) {
                // call lightning down on the prey's position
                s.strikeAt = target.position(); s.strikeT = 0;
                FxNet.send(level, "bigtarget", s.strikeAt.x, s.strikeAt.y, s.strikeAt.z, 96, "28,2.5");
                Cmd.run(level, "playsound minecraft:item.trident.thunder hostile @a %.1f %.1f %.1f 0.6 1.8",
                        s.strikeAt.x, s.strikeAt.y, s.strikeAt.z);
                s.attackCd = 90 + r.nextInt(60);
            } else {
                s.attackCd = 20;
            }
        }
        return true;
    }

    // ===== death: loot and the god trigger =========================
    public static void onDeath(LivingEntity e, DamageSource source) {
        // Only drivers are handled; body deaths are ignored here.
        Sky s = BY_DRIVER.get(e.getUUID());
        if (s == null) return;          // not ours
        ServerLevel level = s.level;
        RandomSource r = level.getRandom();
        // Loot drops only when a player made the kill.
        boolean byPlayer = source.getEntity() instanceof ServerPlayer;
        if (byPlayer) {
            // sky crystals: Cloud Spirits drop 1-2, Storm Spirits 0-1
            int crystals = s.kind == Kind.CLOUD_MAN ? (r.nextInt(10) < 3 ? 2 : 1)
                    : (r.nextInt(2) == 0 ? 1 : 0);
            if (crystals > 0) {
                ItemStack c = ChaosItems.skyCrystal(); c.setCount(crystals);
                level.addFreshEntity(new ItemEntity(level, e.getX(), e.getY() + 0.5, e.getZ(), c));
            }
            // Storm Spirits sometimes carry gold
            if (s.kind == Kind.STORM_SPIRIT && r.nextInt(3) == 0)
                level.addFreshEntity(new ItemEntity(level, e.getX(), e.getY() + 0.5, e.getZ(),
                        new ItemStack(Items.GOLD_INGOT, 1 + r.nextInt(3))));
        }
        if (s.kind == Kind.STORM_SPIRIT && source.getEntity() instanceof ServerPlayer p) {
            // merge adds one to the player's count, starting from 1.
            int n = SPIRIT_KILLS.merge(p.getUUID(), 1, Integer::sum);
            // At 10 or more kills with no Aurelion active the count resets and Aurelion descends;
            // while Aurelion is active, kills still add up with no message, so the next kill after
            // it ends triggers at once.
            if (n >= SPIRITS_FOR_GOD && !Aurelion.active()) {
                SPIRIT_KILLS.put(p.getUUID(), 0);
                Aurelion.descend(level, p);
            } else if (!Aurelion.active()) {
                Cmd.run(level,
                        "title %s actionbar {\"text\":\"Storm Spirits defeated: %d / %d\",\"color\":\"%s\",\"bold\":true}",
                        p.getUUID(), Math.min(n, SPIRITS_FOR_GOD), SPIRITS_FOR_GOD, n >= 7 ? "gold" : "aqua");
            }
        }
    }

    /** Clears per-session state. */
    public static void resetSession() {
        // Only tracking and kill counts are cleared; entities already in the world are not
        // discarded here.
        ALL.clear(); BY_DRIVER.clear(); BY_BODY.clear(); SPIRIT_KILLS.clear();
    }
}
