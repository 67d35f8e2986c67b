package com.telrelin.alien;

import com.telrelin.airraid.Cmd;
import com.telrelin.airraid.DisplayModels;
import com.telrelin.core.ChaosLevel;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * UFO encounters and their Alien Troopers.
 *
 * == Anatomy of an Alien Trooper ==
 * Two linked tagged entities move as a unit every tick:
 *  - DRIVER: an invisible wither skeleton. It provides the brains — a real Mob,
 *    so it pathfinds across terrain and takes the damage.
 *  - BODY:   a mannequin with the alien skin, a green description line (the
 *    "speechbubble") and a ray gun.
 *  Every tick the body is teleported onto the driver, so both move as one trooper.
 *
 * == UFO ==
 *  - Appears 70m from its target and swoops in to hover 40m above ground near
 *    the player.
 *  - Beams down 3 troopers, which hunt players within 48m.
 *  - Fires up to two orbital strikes at the target, then beams its troopers
 *    back up and flies away.
 */
public final class AlienManager {
    private AlienManager() {}

    private static final String[] LINES = {
            "ZORP!", "Earthling detected.", "Resistance is futile.",
            "Take me to your leader.", "Commencing probe.", "Your planet is ours.",
            "Bleep. Bloop.", "Initiating orbital strike!"
    };

    /**
     * Counter that gives each UFO its own model tag; it is never reset, so tags stay distinct for
     * the whole run.
     */
    private static int nextId = 0;
    private static final List<Ufo> UFOS = new ArrayList<>();
    /** Driver UUIDs of live aliens. */
    static final Set<UUID> DRIVERS = new HashSet<>();

    /** True if {@code id} is the driver of a live alien. */
    public static boolean isAlien(UUID id) { return DRIVERS.contains(id); }

    // ================= Alien trooper parts =================

    /** A live trooper: its linked driver (brains) and body (look). */
    static final class Alien {
        final ServerLevel level;
        /**
         * Both UUIDs are fixed here and passed into the summon commands, so the entities can be
         * found again by UUID.
         */
        final UUID driver = UUID.randomUUID();
        final UUID body = UUID.randomUUID();
        int shootCd; int talkCd; int age = 0;
        Alien(ServerLevel level, RandomSource r) {
            this.level = level;
            shootCd = 40 + r.nextInt(30);
            talkCd = 40 + r.nextInt(80);
        }
    }

    private static String uuidNbt(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        // Splits the UUID into the four signed 32-bit ints of NBT's int-array form, high word
        // first.
        return String.format("[I;%d,%d,%d,%d]", (int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
    }

    /** Summon a driver+body pair. */
    static Alien spawnAlien(ServerLevel level, double x, double y, double z) {
        Alien a = new Alien(level, level.getRandom());
        // Registered before the summon so that death handling recognises the driver from its first
        // tick.
        DRIVERS.add(a.driver);
        // DRIVER: invisible wither skeleton — only its mind (and mob-like hitbox) shows.
        Cmd.run(level, "summon minecraft:wither_skeleton %.2f %.2f %.2f "
                + "{UUID:%s,Tags:[\"chaos_part\",\"chaos_alien\"],"
                + "CustomName:{\"text\":\"Alien Trooper\",\"color\":\"green\"},Silent:1b,"
                + "PersistenceRequired:1b,DeathLootTable:\"minecraft:empty\","
                + "active_effects:[{id:\"minecraft:invisibility\",amplifier:0,duration:-1,show_particles:0b}],"
                + "attributes:[{id:\"minecraft:movement_speed\",base:0.3d},"
                + "{id:\"minecraft:follow_range\",base:64d},{id:\"minecraft:max_health\",base:24d}],"
                + "Health:24f}", x, y, z, uuidNbt(a.driver));
        // BODY: immovable mannequin with the alien skin, gun in hand.
        Cmd.run(level, "summon minecraft:mannequin %.2f %.2f %.2f "
                + "{UUID:%s,Tags:[\"chaos_part\",\"chaos_alien\"],"
                + "CustomName:{\"text\":\"Alien Trooper\",\"color\":\"green\"},CustomNameVisible:1b,"
                + "immovable:1b,profile:{texture:\"chaos_mod:entity/alien\",model:\"wide\"},"
                + "description:{\"text\":\"ZORP!\",\"color\":\"green\",\"italic\":true},"
                + "equipment:{mainhand:{id:\"minecraft:stick\",count:1,components:{"
                + "\"minecraft:item_model\":\"chaos_mod:ray_gun\",\"minecraft:item_name\":\"Ray Gun\"}}}}",
                x, y, z, uuidNbt(a.body));
        return a;
    }

    /**
     * One AI tick for an alien. Targets the nearest player (or {@code focus}),
     * chases, talks and shoots.
     * Returns false when the alien is dead / got captured by the black hole.
     */
    static boolean tickAlien(Alien a, ServerPlayer focus) {
        a.age++;
        Entity driver = a.level.getEntity(a.driver);
        Entity body = a.level.getEntity(a.body);
        // A captured driver only drops its body; it is not killed, so no loot roll happens.
        if (Singularity.captured(a.driver)) {
            if (body != null) body.discard();
            DRIVERS.remove(a.driver);
            return false; // swallowed by the black hole
        }
        // If either part is gone, the other is removed too, so a trooper never survives as half an
        // entity.
        if (driver == null || !driver.isAlive() || body == null) {
            if (driver != null && driver.isAlive()) Cmd.run(a.level, "kill %s", a.driver);
            if (body != null) {
                Cmd.run(a.level, "particle minecraft:poof %.2f %.2f %.2f 0.3 0.8 0.3 0.02 25",
                        body.getX(), body.getY() + 1, body.getZ());
                Cmd.run(a.level, "kill %s", a.body);
            }
            DRIVERS.remove(a.driver);
            return false;
        }
        ServerPlayer target = FxNet.nearestTarget(a.level, driver.position(), 48);
        if (target == null) target = focus;

        // --- Chase: the driver (a real Mob) pathfinds toward the target ---
        if (driver instanceof Mob mob && target != null && a.age % 20 == 1) {
            mob.setTarget(target);
        }

        // --- Face the target and keep the body glued to the driver's position ---
        float yaw = target == null ? driver.getYRot()
                : (float) Math.toDegrees(Math.atan2(-(target.getX() - driver.getX()),
                        target.getZ() - driver.getZ()));
        Cmd.run(a.level, "tp %s %.3f %.3f %.3f %.1f 0",
                a.body, driver.getX(), driver.getY(), driver.getZ(), yaw);

        // --- Speechbubble: a new green taunt every 4.5-9 seconds ---
        if (--a.talkCd <= 0) {
            RandomSource r = a.level.getRandom();
            Cmd.run(a.level, "data merge entity %s "
                    + "{description:{\"text\":\"%s\",\"color\":\"green\",\"italic\":true}}",
                    a.body, LINES[r.nextInt(LINES.length)]);
            // 90 to 179 ticks, which is the 4.5 to 9 seconds between taunts at 20 ticks per
            // second.
            a.talkCd = 90 + r.nextInt(90);
        }

        // --- Shoot: a quick-firing (and deliberately inaccurate) energy blaster ---
        if (--a.shootCd <= 0 && target != null && body instanceof LivingEntity lb) {
            // The cooldown resets even when the shot is skipped for range or line of sight, so
            // firing never comes faster than every 28 ticks.
            a.shootCd = 28 + a.level.getRandom().nextInt(22);
            if (driver.distanceTo(target) < 32 && lb.hasLineOfSight(target)) shoot(a, body, target);
        }
        return true;
    }

    /**
     * Hitscan energy blaster: 70% accurate (otherwise the bolt lands off
     * target), 2.5 hearts per hit.
     */
    private static void shoot(Alien a, Entity body, ServerPlayer target) {
        RandomSource r = a.level.getRandom();
        // Muzzle: from the gun, in the direction the body faces.
        double yaw = Math.toRadians(body.getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));   // mannequin yaw convention
        Vec3 muzzle = body.position().add(0, 1.35, 0).add(fwd.scale(0.7))
                .add(new Vec3(-fwd.z, 0, fwd.x).scale(0.35)); // right hand
        boolean hit = r.nextDouble() < 0.70;
        Vec3 aim = target.position().add(0, 1.1, 0);
        // Misses scatter up to 1.5 m sideways and -0.6 to +1.4 m vertically, biased upward.
        if (!hit) aim = aim.add((r.nextDouble() - 0.5) * 3.0, (r.nextDouble() - 0.3) * 2.0,
                (r.nextDouble() - 0.5) * 3.0);                 // missed shot: bolt lands off target
        FxNet.send(a.level, "laser", muzzle.x, muzzle.y, muzzle.z, 96,
                FxNet.f(aim.x) + "," + FxNet.f(aim.y) + "," + FxNet.f(aim.z) + ",0.35,1,0.45");
        Cmd.run(a.level, "playsound chaos_mod:alien_zap hostile @a %.2f %.2f %.2f 1.6 %.2f",
                muzzle.x, muzzle.y, muzzle.z, 0.9 + r.nextDouble() * 0.25);
        // Only real hits deal damage; a miss is purely visual.
        if (hit) FxNet.hurt(a.level, target, 5f);  // 2.5 hearts
    }

    // ================= Mothership phase =================

    static final class Ufo {
        final ServerLevel level;
        final String tag;
        final UUID target;
        final List<Alien> aliens = new ArrayList<>();
        double x, y, z;          // current hover position
        double hx, hy, hz;       // hover goal
        int age = 0;
        int strikes = 0;         // how many orbital lasers it has fired
        /**
         * -1 while active; from 0 it counts the ticks of the climb away.
         */
        int leaving = -1;
        /**
         * Ticks in a row without a valid target; reset to 0 whenever the target is back.
         */
        int lostTarget = 0;
        double[][] drops;
        OrbitalStrike strike;    // active orbital laser, if any

        Ufo(ServerLevel level, String tag, UUID target) {
            this.level = level; this.tag = tag; this.target = target;
        }
    }

    /** Spawns a UFO that comes for {@code target}. */
    public static void spawnUfo(ServerLevel level, ServerPlayer target) {
        RandomSource r = level.getRandom();
        double a = r.nextDouble() * Math.PI * 2;
        Ufo u = new Ufo(level, "chaos_ufo_" + (nextId++), target.getUUID());
        u.x = target.getX() + Math.cos(a) * 70;     // 70 m away in a random direction
        u.z = target.getZ() + Math.sin(a) * 70;
        // The UFO starts 70 m above ground and then descends toward its 40 m hover height.
        u.y = FxNet.groundY(level, u.x, u.z) + 70;  // high in the sky from the first instant
        setHover(u, target);                          // first hover goal (set before the first move)
        DisplayModels.summon(level, DisplayModels.UFO, u.x, u.y, u.z, 0f, 1f, u.tag, false);

        Cmd.run(level, "playsound chaos_mod:ufo_hum hostile @a %.1f %.1f %.1f 8 1",
                u.x, u.y, u.z);
        Cmd.run(level, "title %s times 5 50 15", target.getUUID());
        Cmd.run(level, "title %s subtitle {\"text\":\"Something is coming from the sky...\","
                + "\"color\":\"green\"}", target.getUUID());
        Cmd.run(level, "title %s title {\"text\":\"UFO SIGHTED\",\"color\":\"green\","
                + "\"bold\":true}", target.getUUID());
        UFOS.add(u);
    }

    private static void setHover(Ufo u, ServerPlayer p) {
        RandomSource r = u.level.getRandom();
        u.hx = p.getX() + (r.nextDouble() - 0.5) * 24; // within 12 m of the player
        u.hz = p.getZ() + (r.nextDouble() - 0.5) * 24;
        u.hy = FxNet.groundY(u.level, u.hx, u.hz) + 40;
    }

    /** Called once per server tick. */
    public static void tick(MinecraftServer server) {
        // Spontaneous UFO encounters from chaos level 3 up, rolled every 10 seconds
        // while no UFO is active.
        if (server.getTickCount() % 200 == 0 && UFOS.isEmpty()) {
            // Only the first level the server lists is checked, so spontaneous UFOs appear only
            // there.
            ServerLevel level = server.getAllLevels().iterator().next();
            int lvl = ChaosLevel.get(level);
            // Odds per 10 s roll: 1 in 18 at level 3, 1 in 12 at 4, 1 in 6 at 5 and up; below 3 no
            // UFO spawns.
            int odds = lvl >= 5 ? 6 : lvl == 4 ? 12 : lvl == 3 ? 18 : 0;
            if (odds > 0 && level.getRandom().nextInt(odds) == 0 && !level.players().isEmpty()) {
                ServerPlayer p = level.players().get(
                        level.getRandom().nextInt(level.players().size()));
                if (!p.isSpectator() && !p.isCreative()) spawnUfo(level, p);
            }
        }

        Iterator<Ufo> it = UFOS.iterator();
        while (it.hasNext()) {
            Ufo u = it.next();
            // Removal goes through the iterator because tickUfo runs during the loop; the kills
            // cover troopers still out when the UFO ends.
            if (!tickUfo(u)) {
                DisplayModels.remove(u.level, u.tag);
                for (Alien a : u.aliens) {
                    Cmd.run(u.level, "kill %s", a.driver);
                    Cmd.run(u.level, "kill %s", a.body);
                }
                it.remove();
            }
        }
    }

    /** @return false once the UFO is fully gone. */
    private static boolean tickUfo(Ufo u) {
        u.age++;
        ServerLevel level = u.level;
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(u.target);
        boolean targetOk = target != null && target.isAlive() && target.level() == level;
        // A target in another dimension counts as lost, just like a dead or offline one.
        u.lostTarget = targetOk ? 0 : u.lostTarget + 1;

        if (u.leaving >= 0) {
            u.leaving++;
            move(u, 0, 1.6, 0); // climbing away
            // 70 ticks of climbing at 1.6 per tick is 112 m before the UFO is removed.
            return u.leaving < 70;
        }

        // Leave after 3 minutes, after losing the target for 10 seconds, after both
        // strikes, or once the troopers are gone and a strike has been fired.
        if (u.age > 3_600 || u.lostTarget > 200 || (u.strikes >= 2 && u.strike == null && u.age > 400)
                || (u.age > 300 && u.aliens.isEmpty() && u.strike == null && u.strikes >= 1)) {
            beamUpAliens(u);
            u.leaving = 0;
            Cmd.run(level, "playsound minecraft:block.beacon.deactivate hostile @a %.1f %.1f %.1f 6 0.5",
                    u.x, u.y, u.z);
            return true;
        }

        // Hover goal follows the player every 4 seconds.
        if (targetOk && u.age % 80 == 0 && u.age > 160 && u.strike == null) setHover(u, target);
        double dx = u.hx - u.x, dy = u.hy - u.y, dz = u.hz - u.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Speed is capped by the remaining distance, so the UFO stops exactly on the goal without
        // overshooting.
        double sp = Math.min(d, u.age < 100 ? 1.0 : 0.35); // swoop in, then hover slowly
        move(u, d > 0.01 ? dx / d * sp : 0, d > 0.01 ? dy / d * sp : 0, d > 0.01 ? dz / d * sp : 0);
        if (u.age % 120 == 0)
            Cmd.run(level, "playsound chaos_mod:ufo_hum hostile @a %.1f %.1f %.1f 6 1", u.x, u.y, u.z);

        // Tractor beams at 5.5 s mark the landing spots; troopers arrive 2 s later.
        if (u.age == 110) {
            RandomSource r = level.getRandom();
            u.drops = new double[3][];
            for (int i = 0; i < 3; i++) {
                // Landing spots lie 4 to 10 m from the UFO's position at that moment.
                double a = r.nextDouble() * Math.PI * 2, rr = 4 + r.nextDouble() * 6;
                double px = u.x + Math.cos(a) * rr, pz = u.z + Math.sin(a) * rr;
                u.drops[i] = new double[] {px, FxNet.groundY(level, px, pz), pz};
                FxNet.send(level, "tractor", px, u.drops[i][1], pz, 200, "60," + FxNet.f(u.y - 2.5));
            }
            Cmd.run(level, "playsound minecraft:block.beacon.power_select hostile @a %.1f %.1f %.1f 4 0.7",
                    u.x, u.y, u.z);
        }
        // Spawning waits for the landing spots chosen at tick 110.
        if (u.age == 150 && u.drops != null) {
            for (double[] p : u.drops) u.aliens.add(spawnAlien(level, p[0], p[1], p[2]));
        }

        // Live AI for every trooper.
        u.aliens.removeIf(a -> !tickAlien(a, targetOk ? target : null));

        // Orbital laser: from 13 s on, one strike every 30 s, at most two.
        if (u.strike != null) {
            // A finished strike is counted only when its tick reports completion, which is what
            // the two-strike cap and leave checks read.
            if (u.strike.tick()) { u.strike = null; u.strikes++; }
        } else if (targetOk && u.age >= 260 && (u.age - 260) % 600 == 0 && u.strikes < 2) {
            u.hx = target.getX(); u.hz = target.getZ(); // reposition over the player
            u.hy = FxNet.groundY(level, u.hx, u.hz) + 40;
            // The strike aims at the player's current position. The UFO is given a new goal but
            // may not reach it before the beam starts.
            u.strike = new OrbitalStrike(level, target.getX(), target.getZ(), u.hy - 2.6);
        }
        return true;
    }

    /** Moves all parts of the UFO model by a relative tp, spinning it 3° per call. */
    private static void move(Ufo u, double dx, double dy, double dz) {
        u.x += dx; u.y += dy; u.z += dz;
        // Every entity carrying the tag moves by the same offset and turns 3°, which spins the
        // whole model.
        Cmd.run(u.level, "execute as @e[tag=%s] at @s run tp @s ~%.3f ~%.3f ~%.3f ~3 ~",
                u.tag, dx, dy, dz);
    }

    private static void beamUpAliens(Ufo u) {
        for (Alien a : u.aliens) {
            Entity body = u.level.getEntity(a.body);
            if (body != null) FxNet.send(u.level, "tractor", body.getX(), body.getY(), body.getZ(),
                    200, "40," + FxNet.f(u.y - 2.5));
            Cmd.run(u.level, "kill %s", a.driver);
            Cmd.run(u.level, "kill %s", a.body);
        }
        u.aliens.clear();
    }

    // ================= Damage hook: troopers can be ray-gunned =================

    /**
     * False if the damage must be cancelled: hits on an alien body are passed on
     * to its driver, and the drivers' own melee attacks do nothing.
     */
    public static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        for (Ufo u : UFOS) {
            for (Alien a : u.aliens) {
                // Only the bodies of UFO troopers are looked up; drivers are hurt normally.
                if (entity.getUUID().equals(a.body)) {
                    // Damage the driver instead, so its death handling fires.
                    Entity attacker = source.getEntity();
                    if (attacker != null) {
                        // The damage is re-attributed to the attacker, so the driver's death
                        // reports a player killer and loot and kill counting work.
                        Cmd.run(a.level, "damage %s %.2f minecraft:player_attack by %s",
                                a.driver, amount, attacker.getUUID());
                    } else {
                        Cmd.run(a.level, "damage %s %.2f minecraft:generic", a.driver, amount);
                    }
                    return false;
                }
                // The driver's melee attacks are cancelled; aliens only hurt by shooting.
                Entity se = source.getEntity();
                if (se != null && se.getUUID().equals(a.driver)
                        && source.is(DamageTypes.MOB_ATTACK)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ================= Test hook =================

    private static final List<OrbitalStrike> TEST_STRIKES = new ArrayList<>();

    /** Fires one orbital laser at the given position. */
    public static void testStrike(ServerLevel level, double x, double z) {
        // Test strikes are run from 110 m above ground, separate from any UFO.
        TEST_STRIKES.add(new OrbitalStrike(level, x, z, FxNet.groundY(level, x, z) + 110));
    }

    public static void tickTests() { TEST_STRIKES.removeIf(OrbitalStrike::tick); }

    public static void resetSession() { UFOS.clear(); DRIVERS.clear(); TEST_STRIKES.clear(); }
}
