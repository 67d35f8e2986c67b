/*
 * Turns an attack on an iron golem into a timed police chase. onGolemAttacked marks the attacker
 * wanted, pulls nearby golems into the police team, shows a warning title and spawns officers.
 * Each officer is a pair of summoned entities, a driver and a mannequin, tracked by UUID in
 * OFFICERS. tick is meant to run once per server tick: it spawns queued backup, keeps each
 * mannequin on its driver, makes officers talk and shoot, and retires them. allowDamage and
 * onDeath act as hooks that reroute hits on a mannequin and queue backup when a driver dies, and
 * setupTeam should run first because the summons join its team.
 */
package com.telrelin.police;

import com.telrelin.airraid.Cmd;
import com.telrelin.alien.Singularity;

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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Police force. Attack an iron golem and nearby golems join the blue
 * {@code chaos_police} team (friendly fire off), a title warns you, and
 * officers are sent after you. Officers are player-shaped mannequin display
 * bodies on invisible wither-skeleton drivers; the drivers chase the suspect
 * with vanilla AI while this class adds police talk, backup calls, and a
 * particle-tracer shot with the {@code chaos_mod:pew} sound.
 */
public final class PoliceManager {

    private PoliceManager() {}

    private static final int OFFICERS_PER_CALL = 3;
    private static final int BACKUP_OFFICERS = 2;
    private static final double SHOOT_RANGE = 28.0;
    private static final float BULLET_DAMAGE = 3.0f;
    private static final double HIT_CHANCE = 0.70;
    /**
     * Used for both the wanted window and an officer's maximum age, each times 20 ticks per
     * second: 75 s is 1500 ticks.
     */
    private static final int CHASE_SECONDS = 75;
    /**
     * Compared each tick against the distance in blocks from the suspect to the driver.
     */
    private static final double GIVE_UP_DISTANCE = 90.0;

    private static final String[] NAMES = {"Rivera", "Johnson", "Chen", "Okafor", "Miller", "Garcia", "Kowalski", "Nguyen", "Brooks", "Patel"};
    /**
     * Index 0 is always the first line on spawn and the mannequin's initial description; any entry
     * can be picked for later chatter.
     */
    private static final String[] ARREST_LINES = {
            "You're under arrest!",
            "Freeze! Hands where I can see them!",
            "That golem had a family!",
            "Drop the sword! Drop it!",
            "Suspect is fleeing on foot!",
            "Requesting backup!",
            "Stop resisting!",
            "You have the right to remain blocky!"
    };

    /**
     * Increments for every officer created, even one whose spawn fails, and resetSession leaves it
     * alone, so the tags stay distinct.
     */
    private static int nextId = 0;
    /**
     * Holds only officers whose driver and mannequin were both found after summoning.
     */
    private static final List<Officer> OFFICERS = new ArrayList<>();
    // attacker UUID -> tick until which they are already wanted; no new call before then.
    private static final Map<UUID, Integer> WANTED_UNTIL = new HashMap<>();
    /**
     * Filled by onDeath and emptied at the start of the next tick, so backup is spawned in tick
     * rather than inside the death hook.
     */
    private static final List<Officer> PENDING_BACKUP = new ArrayList<>();

    /**
     * One officer: an invisible driver that moves and a mannequin that is seen; both UUIDs stay
     * null until findTagged locates them.
     */
    private static final class Officer {
        final int id;
        final ServerLevel level;
        final UUID suspect;
        final String name;
        UUID mannequin;
        UUID driver;
        int age = 0;
        int shootCooldown;
        int talkCooldown;
        boolean calledBackup = false;

        Officer(int id, ServerLevel level, UUID suspect, String name, RandomSource random) {
            this.id = id;
            this.level = level;
            this.suspect = suspect;
            this.name = name;
            // Cooldowns count ticks: the first shot comes after 40 to 69 ticks and the first
            // chatter after 60 to 119.
            this.shootCooldown = 40 + random.nextInt(30);
            this.talkCooldown = 60 + random.nextInt(60);
        }

        /**
         * The tags embed the id, so a kill by tag reaches only this officer's two halves.
         */
        String mannequinTag() { return "chaos_cop_m_" + id; }
        String driverTag() { return "chaos_cop_d_" + id; }
    }

    /** Creates and styles the police team. */
    public static void setupTeam(MinecraftServer server) {
        // Team commands act on the server-wide scoreboard, so running them in the first level
        // returned is enough.
        ServerLevel level = server.getAllLevels().iterator().next();
        Cmd.run(level, "team add chaos_police");
        Cmd.run(level, "team modify chaos_police color blue");
        Cmd.run(level, "team modify chaos_police friendlyFire false");
        Cmd.run(level, "team modify chaos_police prefix {\"text\":\"[POLICE] \",\"color\":\"blue\",\"bold\":true}");
    }

    /** Called when {@code attacker} attacks the iron golem {@code golem}. */
    public static void onGolemAttacked(ServerLevel level, LivingEntity golem, Player attacker) {
        int now = level.getServer().getTickCount();
        Integer wantedUntil = WANTED_UNTIL.get(attacker.getUUID());
        // Attacks during the wanted window do nothing: a hit at tick 1000 sets the limit to 2500,
        // a hit at 2000 is ignored, and a hit at 2500 starts a new call.
        if (wantedUntil != null && now < wantedUntil) return;
        WANTED_UNTIL.put(attacker.getUUID(), now + 20 * CHASE_SECONDS);

        // Iron golems within 96 blocks join the police team.
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run team join chaos_police @e[type=minecraft:iron_golem,distance=..96]",
                golem.getX(), golem.getY(), golem.getZ());
        // The timings are in ticks (fade in 5, stay 50, fade out 15); the subtitle is stored
        // before the title command, which is what shows both.
        Cmd.run(level, "title %s times 5 50 15", attacker.getUUID());
        Cmd.run(level, "title %s subtitle {\"text\":\"You attacked an iron golem. Run.\",\"color\":\"white\"}", attacker.getUUID());
        Cmd.run(level, "title %s title {\"text\":\"!! POLICE !!\",\"color\":\"blue\",\"bold\":true}", attacker.getUUID());

        spawnOfficers(level, attacker, OFFICERS_PER_CALL);
    }

    private static void spawnOfficers(ServerLevel level, Player suspect, int count) {
        RandomSource random = level.getRandom();
        // The officers are spread evenly around the suspect with jitter: with count 3 they sit
        // about 120° apart plus up to 0.5 rad each, 18 to 26 blocks away.
        double baseAngle = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            double angle = baseAngle + (Math.PI * 2 * i / count) + random.nextDouble() * 0.5;
            double dist = 18 + random.nextDouble() * 8;
            int x = (int) Math.floor(suspect.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(suspect.getZ() + Math.sin(angle) * dist);
            // The heightmap gives the first free y above the ground, ignoring leaves, so officers
            // spawn on the surface and not inside tree crowns.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            String name = "Officer " + NAMES[random.nextInt(NAMES.length)];
            Officer cop = new Officer(nextId++, level, suspect.getUUID(), name, random);
            float yaw = yawToward(x + 0.5, z + 0.5, suspect.getX(), suspect.getZ());
            // The driver is invisible, silent, persistent, on the team, drops no loot and gets
            // speed 0.31, follow range 64 and 30 health.
            Cmd.run(level, "summon minecraft:wither_skeleton %.2f %d %.2f {Tags:[\"chaos_part\",\"%s\"],CustomName:{\"text\":\"%s\"},Silent:1b,PersistenceRequired:1b,Team:\"chaos_police\",DeathLootTable:\"minecraft:empty\",active_effects:[{id:\"minecraft:invisibility\",amplifier:0,duration:-1,show_particles:0b}],attributes:[{id:\"minecraft:movement_speed\",base:0.31d},{id:\"minecraft:follow_range\",base:64d},{id:\"minecraft:max_health\",base:30d}],Health:30f}",
                    x + 0.5, y, z + 0.5, cop.driverTag(), name);
            // The mannequin is immovable, faces the suspect, and shows the name, the texture, a
            // stick drawn as a pistol, and its speech as description.
            Cmd.run(level, "summon minecraft:mannequin %.2f %d %.2f {Tags:[\"chaos_part\",\"%s\"],Rotation:[%.1ff,0f],CustomName:{\"text\":\"%s\"},CustomNameVisible:1b,immovable:1b,Team:\"chaos_police\",profile:{texture:\"chaos_mod:entity/police_officer\",model:\"wide\"},description:{\"text\":\"%s\",\"color\":\"white\",\"italic\":true},equipment:{mainhand:{id:\"minecraft:stick\",count:1,components:{\"minecraft:item_model\":\"chaos_mod:pistol\",\"minecraft:item_name\":\"Service Pistol\"}}}}",
                    x + 0.5, y, z + 0.5, cop.mannequinTag(), yaw, name, ARREST_LINES[0]);
            // Both halves are looked up by entity type and tag near the spawn point, because the
            // summon command returns no UUID; if either is missing the pair is killed by tag so no
            // half-officer is left behind.
            cop.driver = findTagged(level, x + 0.5, y, z + 0.5, EntityTypes.WITHER_SKELETON, cop.driverTag());
            cop.mannequin = findTagged(level, x + 0.5, y, z + 0.5, EntityTypes.MANNEQUIN, cop.mannequinTag());
            if (cop.driver == null || cop.mannequin == null) {
                Cmd.run(level, "kill @e[tag=%s]", cop.driverTag());
                Cmd.run(level, "kill @e[tag=%s]", cop.mannequinTag());
                continue;
            }
            OFFICERS.add(cop);
            // The siren plays at the spawn block with volume 4, pitch 1 and minimum volume 0.2 for
            // distant listeners.
            Cmd.run(level, "playsound chaos_mod:police_siren master @a %d %d %d 4 1 0.2", x, y, z);
            say(cop, ARREST_LINES[0]);
        }
    }

    public static void tick(MinecraftServer server) {
        // The queue is copied and then cleared before any spawning. A call is skipped unless its
        // suspect is online, alive and in the caller's level. Backup officers join OFFICERS before
        // the loop below, so they are ticked this same tick.
        if (!PENDING_BACKUP.isEmpty()) {
            List<Officer> calls = new ArrayList<>(PENDING_BACKUP);
            PENDING_BACKUP.clear();
            for (Officer caller : calls) {
                ServerPlayer suspect = server.getPlayerList().getPlayer(caller.suspect);
                if (suspect == null || !suspect.isAlive() || suspect.level() != caller.level) continue;
                spawnOfficers(caller.level, suspect, BACKUP_OFFICERS);
            }
        }
        // An explicit iterator lets officers be removed during the loop.
        Iterator<Officer> it = OFFICERS.iterator();
        while (it.hasNext()) {
            Officer cop = it.next();
            cop.age++;
            ServerLevel level = cop.level;
            Entity driver = level.getEntity(cop.driver);
            Entity mannequin = level.getEntity(cop.mannequin);
            ServerPlayer suspect = server.getPlayerList().getPlayer(cop.suspect);

            // When Singularity.captured reports the driver, only the mannequin is discarded and
            // the record dropped; the driver is not killed here.
            if (Singularity.captured(cop.driver)) {
                if (mannequin != null) mannequin.discard();
                it.remove();
                continue;
            }

            // If either half can't be found or the driver is dead, the remaining half is killed by
            // tag and the record dropped.
            if (driver == null || !driver.isAlive() || mannequin == null) {
                if (driver != null && driver.isAlive()) Cmd.run(level, "kill @e[tag=%s]", cop.driverTag());
                Cmd.run(level, "kill @e[tag=%s]", cop.mannequinTag());
                it.remove();
                continue;
            }

            boolean suspectGone = suspect == null || !suspect.isAlive() || suspect.level() != level
                    || suspect.distanceTo(driver) > GIVE_UP_DISTANCE;
            if (suspectGone || cop.age > 20 * CHASE_SECONDS) {
                // Suspect alive in this level: the "lost" line if beyond 90 blocks, otherwise the
                // timeout line. Suspect dead: the "neutralized" line. Suspect offline or in
                // another level: silence. All of this happens before removeOfficer, while both
                // halves still exist for say.
                if (suspect != null && suspect.isAlive() && suspect.level() == level) {
                    say(cop, suspect.distanceTo(driver) > GIVE_UP_DISTANCE ? "We lost the suspect..." : "Suspect... got away. This time.");
                } else if (suspect != null && !suspect.isAlive()) {
                    say(cop, "Suspect neutralized. Case closed.");
                }
                Cmd.run(level, "particle minecraft:poof %.2f %.2f %.2f 0.3 0.8 0.3 0.02 20", driver.getX(), driver.getY() + 1.0, driver.getZ());
                it.remove();
                removeOfficer(cop);
                continue;
            }

            // Keep the driver targeting the suspect and move the mannequin onto the driver, facing the suspect.
            if (driver instanceof Mob mob && (cop.age % 20) == 1) {
                mob.setTarget(suspect);
            }
            float yaw = yawToward(driver.getX(), driver.getZ(), suspect.getX(), suspect.getZ());
            // The mannequin is teleported onto the driver every tick with its yaw toward the
            // suspect, and shoot builds the muzzle position from this yaw.
            Cmd.run(level, "tp %s %.3f %.3f %.3f %.1f 0", cop.mannequin, driver.getX(), driver.getY(), driver.getZ(), yaw);

            if (--cop.talkCooldown <= 0) {
                RandomSource r = level.getRandom();
                say(cop, ARREST_LINES[r.nextInt(ARREST_LINES.length)]);
                // Later chatter comes every 100 to 179 ticks.
                cop.talkCooldown = 100 + r.nextInt(80);
            }

            if (--cop.shootCooldown <= 0) {
                // The cooldown is reset to 18 to 33 ticks even when no shot follows. A shot needs
                // the suspect within 28 blocks of the driver and in the mannequin's line of sight.
                cop.shootCooldown = 18 + level.getRandom().nextInt(16);
                if (mannequin instanceof LivingEntity body
                        && driver.distanceTo(suspect) <= SHOOT_RANGE
                        && body.hasLineOfSight(suspect)) {
                    shoot(cop, body, suspect);
                }
            }
        }
    }

    /** Muzzle flash, pew sound, particle tracer, and a 70% chance to land damage. */
    private static void shoot(Officer cop, LivingEntity body, ServerPlayer target) {
        ServerLevel level = cop.level;
        RandomSource random = level.getRandom();
        double yawRad = Math.toRadians(body.getYRot());
        // With Minecraft yaw 0 facing +Z, forward is (-sin, 0, cos) and right is (-fz, 0, fx): yaw
        // 0 gives forward (0,0,1) and right (-1,0,0). The muzzle sits 1.35 up, 0.7 forward and
        // 0.35 right.
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 muzzle = body.position().add(0, 1.35, 0).add(forward.scale(0.7)).add(right.scale(0.35));

        // The hit is decided before anything is drawn, so the tracer ends on the target only for
        // hits.
        boolean hit = random.nextDouble() < HIT_CHANCE;
        Vec3 aim = target.position().add(0, 1.1, 0);
        if (!hit) {
            // On a miss, scatter the tracer's endpoint around the target.
            aim = aim.add((random.nextDouble() - 0.5) * 3.0, (random.nextDouble() - 0.3) * 2.0, (random.nextDouble() - 0.5) * 3.0);
        }

        // The sound pitch varies from 0.9 to 1.1.
        Cmd.run(level, "playsound chaos_mod:pew hostile @a %.2f %.2f %.2f 2 %.2f", muzzle.x, muzzle.y, muzzle.z, 0.9 + random.nextDouble() * 0.2);
        Cmd.run(level, "particle minecraft:small_flame %.2f %.2f %.2f 0.05 0.05 0.05 0.02 6", muzzle.x, muzzle.y, muzzle.z);
        Cmd.run(level, "particle minecraft:smoke %.2f %.2f %.2f 0.05 0.05 0.05 0.01 3", muzzle.x, muzzle.y, muzzle.z);

        // Particle tracer line from muzzle to the endpoint.
        Vec3 path = aim.subtract(muzzle);
        double length = path.length();
        // There is one spark every 0.6 blocks, so a 10-block path draws 17 sparks, the last at
        // 9.6. A zero-length path draws none.
        Vec3 step = path.normalize().scale(0.6);
        Vec3 p = muzzle;
        for (double d = 0; d < length; d += 0.6) {
            Cmd.run(level, "particle minecraft:electric_spark %.2f %.2f %.2f 0 0 0 0 1", p.x, p.y, p.z);
            p = p.add(step);
        }

        if (hit) {
            // Damage attributed to the driver.
            Cmd.run(level, "damage %s %.1f minecraft:arrow by %s", target.getUUID(), BULLET_DAMAGE, cop.driver);
            Cmd.run(level, "particle minecraft:crit %.2f %.2f %.2f 0.2 0.2 0.2 0.1 6", aim.x, aim.y, aim.z);
        } else {
            // A miss plays the arrow impact sound at the scattered endpoint instead.
            Cmd.run(level, "playsound minecraft:entity.arrow.hit hostile @a %.2f %.2f %.2f 0.6 1.6", aim.x, aim.y, aim.z);
        }
    }

    /**
     * Damage gates: damage to an officer's mannequin is cancelled and relayed
     * to the invisible driver, and the driver's own melee attacks are
     * cancelled.
     */
    public static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Returning false cancels the damage. The scan stops at the first officer that matches.
        for (Officer cop : OFFICERS) {
            if (entity.getUUID().equals(cop.mannequin)) {
                Entity attacker = source.getEntity();
                if (attacker != null) {
                    // A hit on the mannequin is replayed on the driver with the same amount: as
                    // player_attack credited to the attacker when there is one, otherwise as
                    // generic.
                    Cmd.run(cop.level, "damage %s %.2f minecraft:player_attack by %s", cop.driver, amount, attacker.getUUID());
                } else {
                    Cmd.run(cop.level, "damage %s %.2f minecraft:generic", cop.driver, amount);
                }
                return false;
            }
            // The driver's melee hits do nothing; officers only hurt by shooting.
            Entity sourceEntity = source.getEntity();
            // Only melee from a driver, typed MOB_ATTACK, is blocked; other damage it causes
            // passes.
            if (sourceEntity != null && sourceEntity.getUUID().equals(cop.driver)
                    && source.is(DamageTypes.MOB_ATTACK)) {
                return false;
            }
        }
        // Damage unrelated to any officer is allowed.
        return true;
    }

    public static void onDeath(LivingEntity entity) {
        for (Officer cop : OFFICERS) {
            // Only driver deaths count; the officer's record is removed by the next tick, which
            // finds the driver dead.
            if (!entity.getUUID().equals(cop.driver)) continue;
            say(cop, "OFFICER DOWN! Send backup!");
            ServerPlayer suspect = cop.level.getServer().getPlayerList().getPlayer(cop.suspect);
            // calledBackup caps each officer at one backup request, and none is queued if the
            // suspect is offline or dead.
            if (!cop.calledBackup && suspect != null && suspect.isAlive()) {
                cop.calledBackup = true;
                PENDING_BACKUP.add(cop);
            }
            return;
        }
    }

    private static void say(Officer cop, String line) {
        // The line goes both to the mannequin's description and to chat for players within 64
        // blocks of the driver, and chat is skipped when the driver can't be found. It is escaped
        // so quotes can't break the JSON text.
        Cmd.run(cop.level, "data merge entity %s {description:{\"text\":\"%s\",\"color\":\"white\",\"italic\":true}}", cop.mannequin, escape(line));
        Entity driver = cop.level.getEntity(cop.driver);
        if (driver != null) {
            Cmd.run(cop.level, "execute positioned %.1f %.1f %.1f run tellraw @a[distance=..64] [{\"text\":\"[POLICE] \",\"color\":\"blue\",\"bold\":true},{\"text\":\"%s: \",\"color\":\"aqua\"},{\"text\":\"%s\",\"color\":\"white\"}]",
                    driver.getX(), driver.getY(), driver.getZ(), cop.name, escape(line));
        }
    }

    /**
     * Both halves are killed by their id tags rather than by UUID.
     */
    private static void removeOfficer(Officer cop) {
        Cmd.run(cop.level, "kill @e[tag=%s]", cop.mannequinTag());
        Cmd.run(cop.level, "kill @e[tag=%s]", cop.driverTag());
    }

    private static UUID findTagged(ServerLevel level, double x, double y, double z, EntityType<?> type, String tag) {
        // The box spans 1.5 blocks around the spawn point sideways and from 1.5 below to 3 above.
        AABB box = new AABB(x - 1.5, y - 1.5, z - 1.5, x + 1.5, y + 3.0, z + 1.5);
        UUID found = null;
        for (Entity e : level.getEntitiesOfClass(Entity.class, box, e -> e.getType() == type && e.entityTags().contains(tag))) {
            // Skip entities already claimed by another officer.
            boolean taken = false;
            for (Officer o : OFFICERS) {
                if (e.getUUID().equals(o.mannequin) || e.getUUID().equals(o.driver)) {
                    taken = true;
                    break;
                }
            }
            // Entities already bound to a recorded officer are skipped; if several candidates
            // remain, the last one checked wins, and null means none was found.
            if (!taken) found = e.getUUID();
        }
        return found;
    }

    static float yawToward(double x, double z, double tx, double tz) {
        // This gives Minecraft yaw: a target toward +Z yields 0° and a target toward +X yields
        // atan2(-1, 0), or -90°.
        return (float) Math.toDegrees(Math.atan2(-(tx - x), tz - z));
    }

    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: say "hi" becomes say \"hi\".
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Only the in-memory records are cleared; no entities are killed and nextId keeps counting.
     */
    public static void resetSession() {
        OFFICERS.clear();
        WANTED_UNTIL.clear();
        PENDING_BACKUP.clear();
    }
}
