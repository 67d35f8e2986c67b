/*
 * Runs a single scripted boss encounter. descend spawns an invisible, scaled-up wither skeleton
 * whose UUID is kept as the driver, plus a display-entity body and two rings of gold halo gems,
 * and stores them in the one static Boss slot. tick advances that slot through step, which follows
 * the driver's health and position, circles the nearest player, and between attacks counts a
 * cooldown down before picking FEAR, SPEAR, PLANETS or, once below half health, LIGHT. Each attack
 * is a per-tick function keyed on the move counter t, with t == 1 doing its setup and a true
 * return ending the move. Thrown planets and light pillars live in their own lists and are
 * advanced every step whatever move is running. When step returns false, tick removes the bar,
 * body, spear and planets and empties the slot.
 */
package com.telrelin.sky;

import com.telrelin.airraid.Cmd;
import com.telrelin.airraid.DisplayModels;
import com.telrelin.alien.Singularity;
import com.telrelin.core.BossBar;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * AURELION, GOD OF THE OVERWORLD.
 *
 * An invisible 5-scale wither skeleton carries the health and hitbox; a display-entity shell is the
 * body. He descends in a shaft of divine light and then casts: FEAR (slowness + darkness + weakness),
 * a HOLY SPEAR (aim -> fly -> detonate), PLANET THROW (opens a rift and hurls a planet), and HOLY
 * LIGHT (golden pillars around the target). Caught by a SINGULARITY he dissolves.
 */
public final class Aurelion {
    private Aurelion() {}

    /**
     * Used three ways: as the driver's max_health and starting Health in the summon command, as
     * the boss bar maximum, and for the anger threshold in step (below 800).
     */
    private static final float MAX_HP = 1600.0F;

    /**
     * NONE means no attack is running and step is counting down Boss.cd; any other value means
     * step calls that move's function each tick until it returns true.
     */
    enum Move { NONE, FEAR, SPEAR, PLANETS, LIGHT }

    /** One thrown planet: spawn in the rift → grow/spin → launch → impact. */
    static final class Planet {
        /**
         * Unique scoreboard tag shared by every block display of this planet; each piece also gets
         * "<tag>_<index>" so it can be re-posed alone.
         */
        final String tag;
        final List<DisplayModels.Part> parts;
        /**
         * Glow colour as three floats, parsed from the third column of PLANET_LOOKS and passed to
         * the comet, burst and ring effects.
         */
        final float[] col;
        final Vec3 rift, face;
        /**
         * pos is the current centre, teleported each tick; from and to are set only at LOCK (to)
         * and THROW (from) and drive the flight interpolation.
         */
        Vec3 pos, from, to;
        /**
         * Counts ticks since the rift opened; tickPlanets drives every phase from this value
         * against EMERGE, LOCK and THROW.
         */
        int age = 0;
        /**
         * Placeholder until launch, where it is replaced by the distance to the strike point
         * divided by 2.4 and clamped to 10..22 ticks.
         */
        int flight = 14;
        float spin = 0;
        boolean landed = false;
        Planet(String tag, List<DisplayModels.Part> parts, float[] col, Vec3 rift, Vec3 face) {
            this.tag = tag; this.parts = parts; this.col = col; this.rift = rift; this.face = face;
            // The planet starts at the rift centre; at EMERGE it is moved 0.8 back along face,
            // into the portal mouth.
            this.pos = rift;
        }
    }

    /**
     * All mutable state of the live boss; the fields are read and written only by the static
     * methods of the enclosing class.
     */
    static final class Boss {
        final ServerLevel level;
        /**
         * Random UUID written into the summon command through uuidNbt, so the wither skeleton can
         * later be found with level.getEntity and addressed by UUID in tp, kill and item commands.
         */
        final UUID driver = UUID.randomUUID();
        /**
         * nextId gives each boss its own tag prefix; the body, halos, spear and planets all build
         * their tags from it.
         */
        final String tag = "chaos_god_" + nextId++;
        final BossBar bar;

        double x, y, z;
        float yaw;
        int age = 0;
        /**
         * Ticks left before the next attack is chosen; the initial 80 only starts counting once
         * step passes its age < 90 guard, so the first attack comes near tick 170.
         */
        int cd = 80;
        /**
         * Ticks spent in the current move; reset to 0 when a move is chosen and incremented before
         * each call, so a move's first call sees 1.
         */
        int t = 0;
        Move move = Move.NONE;
        /**
         * Set once, when health first drops below half; it widens the attack choice, shortens
         * cooldowns, speeds movement and adds a third planet.
         */
        boolean angry = false;
        /**
         * Non-null only while a spear model exists, so tick can remove it if the boss ends
         * mid-throw.
         */
        String spearTag;
        Vec3 spearPos, spearDir, spearTarget;
        final List<Planet> planets = new ArrayList<>();
        /**
         * Ground points marked by holyLight and struck by tickLights 30 ticks later; cleared after
         * the strike.
         */
        final List<Vec3> lights = new ArrayList<>();

        Boss(ServerLevel level, double x, double y, double z) {
            this.level = level;
            this.x = x; this.y = y; this.z = z;
            this.bar = new BossBar(level, "aurelion", "Aurelion, God of the Overworld", "yellow", (int) MAX_HP, 120.0);
        }
    }

    /**
     * The only live boss; non-null blocks descend, and tick clears it when the fight ends.
     */
    private static Boss boss;
    private static int nextId = 1;

    public static boolean active() {
        return boss != null;
    }

    /**
     * Writes the UUID in NBT's int-array form: the 128 bits split into four signed 32-bit ints,
     * high word of the most significant half first, then low word, then the same for the least
     * significant half.
     */
    private static String uuidNbt(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return String.format("[I;%d,%d,%d,%d]", (int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
    }

    /**
     * Spawns the boss unless one is already active. The body is placed 18 blocks in front of the
     * player and 40 blocks above the ground, and the slow descent easing in step brings it down.
     */
    public static void descend(ServerLevel level, ServerPlayer p) {
        if (boss != null) return;
        double yaw = Math.toRadians(p.getYRot());
        // Minecraft yaw 0 faces +Z, so forward is (-sin, cos); at yaw 0 the spawn is 18 blocks
        // along +Z, at yaw 90 it is 18 blocks along -X.
        double x = p.getX() - Math.sin(yaw) * 18.0;
        double z = p.getZ() + Math.cos(yaw) * 18.0;
        double gy = FxNet.groundY(level, x, z);
        // A ground height within two blocks of the world floor is taken as no ground found, and
        // the player's own block height is used instead.
        if (gy <= level.getMinY() + 2) gy = (int) p.getY();
        Boss b = new Boss(level, x, gy + 40, z);

        // the god's eye: a maxed wither skeleton nobody can see (display shell is the body)
        Cmd.run(level,
                "summon minecraft:wither_skeleton %.2f %.2f %.2f {UUID:%s,Tags:[\"chaos_part\",\"chaos_god\"],"
                        + "NoAI:1b,NoGravity:1b,Silent:1b,PersistenceRequired:1b,DeathLootTable:\"minecraft:empty\","
                        + "CustomName:{\"text\":\"Aurelion\",\"color\":\"gold\"},"
                        + "active_effects:[{id:\"minecraft:invisibility\",amplifier:0,duration:-1,show_particles:0b}],"
                        + "attributes:[{id:\"minecraft:scale\",base:5d},{id:\"minecraft:max_health\",base:%.0fd},"
                        + "{id:\"minecraft:armor\",base:18d},{id:\"minecraft:knockback_resistance\",base:1d}],"
                        + "Health:%.0ff}",
                b.x, b.y, b.z, uuidNbt(b.driver), MAX_HP, MAX_HP);
        // Empties the driver's main hand so the invisible hitbox carries no item.
        Cmd.run(level, "item replace entity %s weapon.mainhand with minecraft:air", b.driver);

        // the golden divine body
        DisplayModels.summon(level, GodModels.AURELION, b.x, b.y, b.z, 0, 1.0f, b.tag, true);
        // The halo gems also carry b.tag, so the per-tick teleport in step carries them along with
        // the body.
        summonHalos(b);

        // descent: shaft of divine light + struck chimes
        FxNet.send(level, "godlight", x, gy, z, 300, "80");
        Cmd.run(level, "playsound minecraft:block.beacon.power_select master @a %.1f %.1f %.1f 10 0.5", x, gy, z);
        Cmd.run(level, "playsound minecraft:ui.toast.challenge_complete master @a %.1f %.1f %.1f 10 0.6", x, gy, z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] times 10 80 20", x, gy, z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] subtitle {\"text\":\"God of the Overworld\",\"color\":\"white\"}", x, gy, z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] title {\"text\":\"AURELION\",\"color\":\"gold\",\"bold\":true}", x, gy, z);

        // The slot is filled only after everything has been summoned, so active() stays false
        // until descend finishes.
        boss = b;
    }

    /**
     * Advances the live boss by one step. When step reports the fight over, this removes the bar,
     * the body, any spear in the air and every planet still queued, then clears the slot so
     * descend can spawn a new boss.
     */
    public static void tick() {
        if (boss == null) return;
        if (!step(boss)) {
            boss.bar.remove();
            DisplayModels.remove(boss.level, boss.tag);
            if (boss.spearTag != null) DisplayModels.remove(boss.level, boss.spearTag);
            for (Planet p : boss.planets) DisplayModels.remove(boss.level, p.tag);
            boss = null;
        }
    }

    // ---------------- main loop ----------------

    private static boolean step(Boss b) {
        // age drives hover bobbing, halo spin, effect cadences, the opening composure window and
        // the 1200-tick retreat rule.
        b.age++;
        ServerLevel level = b.level;
        Entity e = level.getEntity(b.driver);
        // Capture is checked before death, so a boss taken by a singularity skips defeated and
        // drops no loot.
        if (Singularity.captured(b.driver)) return false; // dissolves
        if (!(e instanceof LivingEntity god) || !god.isAlive()) {
            defeated(b);
            return false;
        }

        // Prefers nearestTarget and falls back to nearestAny within the same 80-block radius; a
        // null result pauses attacks.
        ServerPlayer target = FxNet.nearestTarget(level, new Vec3(b.x, b.y, b.z), 80.0);
        if (target == null) target = FxNet.nearestAny(level, new Vec3(b.x, b.y, b.z), 80.0);
        // With nobody in range after 1200 ticks the boss kills its own driver and ends without
        // defeated, so no spoils drop.
        if (target == null && b.age > 1200) {
            // they ran. the god retreats into the sky as it came.
            FxNet.send(level, "godlight", b.x, b.y, b.z, 200, "40");
            Cmd.run(level, "kill %s", b.driver);
            return false;
        }

        // flight + composure
        // gravity wells: falling into a singularity or being pulled, he follows the driver entity
        boolean captured = Singularity.falling(god);
        // pulled includes captured. In either case the boss position is copied from the driver, so
        // the teleport below follows the gravity well instead of undoing it.
        boolean pulled = captured || Singularity.beingPulled(god);
        if (pulled) { b.x = god.getX(); b.y = god.getY(); b.z = god.getZ(); }
        double gy = FxNet.groundY(level, b.x, b.z);
        // With no ground found the hover height follows the target's feet or, with no target,
        // sinks 2 blocks below the current height.
        if (gy <= level.getMinY() + 2) gy = target != null ? target.getY() : b.y - 2;
        // Hovers 0.4 above the ground and bobs ±0.3 with a period of about 126 ticks (2π/0.05);
        // PLANETS raises it 3 blocks more.
        double wantY = gy + 0.4 + 0.3 * Math.sin(b.age * 0.05) + (b.move == Move.PLANETS ? 3 : 0);
        double nx = b.x, nz = b.z;
        if (target != null) {
            double dx = target.getX() - b.x, dz = target.getZ() - b.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // hover circling: keep them at arm's length, never on top of you
            double want = b.move == Move.NONE ? 11 : 14;
            double sp = b.angry ? 0.22 : 0.16;
            if (d > want + 2) { nx += dx / d * sp; nz += dz / d * sp; }
            else if (d < want - 4 && d > 0.1) { nx -= dx / d * sp; nz -= dz / d * sp; }
            // Same yaw convention as descend: atan2(-dx, dz) turns the body to face the target.
            b.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        // Eases height toward wantY by 3.5% of the gap per tick for the first 80 ticks and 8%
        // afterwards; from the 40-block spawn height the first tick drops about 1.4 blocks.
        if (!captured && !pulled) { b.x = nx; b.z = nz; b.y += (wantY - b.y) * (b.age < 80 ? 0.035 : 0.08); }
        // keep the driver entity on the boss position every tick
        Cmd.run(level, "tp %s %.3f %.3f %.3f %.1f 0", b.driver, b.x, b.y, b.z, b.yaw);

        // Runs every 10 ticks to match the 10-tick interpolation in spinHalos, so each re-pose
        // blends into the next.
        if (b.age % 10 == 0) spinHalos(b);
        // Moves every display carrying the boss tag (body and halos) onto the boss, with the same
        // yaw as the driver.
        Cmd.run(level, "execute as @e[tag=%s] run tp @s %.3f %.3f %.3f %.1f 0", b.tag, b.x, b.y, b.z, b.yaw);
        if (b.age % 4 == 0) Cmd.run(level, "particle minecraft:end_rod %.2f %.2f %.2f 2.5 3 2.5 0.02 3 force",
                b.x, b.y + 5, b.z);
        if (b.age % 10 == 0) b.bar.update(b.x, b.y, b.z, god.getHealth());

        // falling into a singularity: no more attacks
        if (captured) return true;

        // Fires once: below 800 of 1600 health the angry flag is set and stays set.
        if (!b.angry && god.getHealth() < MAX_HP * 0.5F) {
            b.angry = true;
            FxNet.send(level, "ring", b.x, gy, b.z, 200, "40,40,1,0.85,0.3");
            Cmd.run(level, "playsound minecraft:entity.ender_dragon.growl hostile @a %.1f %.1f %.1f 10 0.6", b.x, b.y, b.z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..100] title {\"text\":\"AURELION IS ANGRY\",\"color\":\"gold\",\"bold\":true}", b.x, b.y, b.z);
        }

        // holy retribution: sparring with a god punishes you
        if (target != null && b.age % 30 == 0 && target.distanceTo(god) < 5.5) {
            Vec3 out = new Vec3(target.getX() - b.x, 0, target.getZ() - b.z).normalize().scale(2.2).add(0, 0.9, 0);
            FxNet.push(target, out);
            FxNet.hurt(level, target, 10.0F);
            FxNet.send(level, "burst", target.getX(), target.getY() + 1, target.getZ(), 64, "2.5,1,0.9,0.5,10");
            Cmd.run(level, "playsound minecraft:entity.player.attack.knockback hostile @a %.1f %.1f %.1f 3 0.5", target.getX(), target.getY(), target.getZ());
        }

        // Planets and lights advance before the composure and target checks, so projectiles
        // already thrown keep moving even when no attack can start.
        tickPlanets(b, target);
        tickLights(b);

        // No attacks during the first 90 ticks (the descent) or while nobody is targetable.
        if (b.age < 90 || target == null) return true; // composure after the descent

        if (b.move != Move.NONE) {
            // Incremented before the move runs, so each move's setup on t == 1 happens on its
            // first tick.
            b.t++;
            boolean done = switch (b.move) {
                case FEAR -> fear(b, target);
                case SPEAR -> spear(b, target);
                case PLANETS -> planets(b, target);
                case LIGHT -> holyLight(b, target);
                default -> true;
            };
            if (done) {
                b.move = Move.NONE;
                // Cooldown after a move: 35..64 ticks when angry, 60..89 otherwise.
                b.cd = (b.angry ? 35 : 60) + level.getRandom().nextInt(30);
            }
        } else if (--b.cd <= 0) {
            RandomSource r = level.getRandom();
            // Calm bosses roll 0..3: FEAR 1/4, SPEAR 1/2, PLANETS 1/4. Angry bosses roll 0..4,
            // which adds LIGHT: FEAR, PLANETS and LIGHT 1/5 each, SPEAR 2/5.
            int k = r.nextInt(b.angry ? 5 : 4);
            b.move = switch (k) {
                case 0 -> Move.FEAR;
                case 1, 2 -> Move.SPEAR;
                case 3 -> Move.PLANETS;
                default -> Move.LIGHT;
            };
            b.t = 0;
        }
        return true;
    }

    // ---------------- body ----------------

    // two counter-rotating coronas: {radius, count, depth, direction}
    private static final double[][] HALOS = {{3.0, 18, -1.6, 1.0}, {3.7, 22, -2.3, -1.0}};
    /**
     * Height of the halo ring centre above the model origin, in the display's local frame.
     */
    private static final double HALO_Y = 12.9;

    /** A halo gem posed for orbit angle phi, rotated to follow the ring. Re-posing every gem with a
     * new angle is what makes the halo appear to spin. */
    private static String haloTransform(double R, double phi, double zc, double size) {
        // The gem centre lies on a vertical circle of radius R in the local XY plane, centred
        // HALO_Y up.
        double cx = R * Math.cos(phi), cy = HALO_Y + R * Math.sin(phi);
        double h = size / 2, d = 0.07, c = Math.cos(phi), s = Math.sin(phi);
        // The rotation about Z by phi moves the square's corner-based centre (h, h) to (h·c − h·s,
        // h·s + h·c). Subtracting that puts the rotated square's centre on (cx, cy), and tz backs
        // off half the 0.14 thickness so the slab is centred on depth zc.
        double tx = cx - (h * c - h * s), ty = cy - (h * s + h * c), tz = zc - d;
        // The left rotation is the quaternion for angle phi about Z, (0, 0, sin φ/2, cos φ/2);
        // Locale.ROOT keeps the decimal point a dot in the command text.
        return String.format(Locale.ROOT,
                "{left_rotation:[0f,0f,%.5ff,%.5ff],right_rotation:[0f,0f,0f,1f],"
                        + "translation:[%.3ff,%.3ff,%.3ff],scale:[%.3ff,%.3ff,0.14f]}",
                Math.sin(phi / 2), Math.cos(phi / 2), tx, ty, tz, size, size);
    }

    /**
     * Summons one gold block display per gem, with 18 and 22 gems on the two rings. Each is tagged
     * "<boss>_h<ring>_<index>" so spinHalos can address it alone; gem 5 of ring 0, for example,
     * starts at phi = 2π·5/18, or 100°.
     */
    private static void summonHalos(Boss b) {
        for (int r = 0; r < HALOS.length; r++) {
            int n = (int) HALOS[r][1];
            for (int i = 0; i < n; i++) {
                double phi = Math.PI * 2 * i / n;
                Cmd.run(b.level,
                        "summon minecraft:block_display %.2f %.2f %.2f {Tags:[\"chaos_part\",\"%s\",\"%s_h%d_%d\"],"
                                + "teleport_duration:2,view_range:6f,width:12f,height:20f,"
                                + "brightness:{sky:15,block:15},block_state:{Name:\"minecraft:gold_block\"},"
                                + "transformation:%s}",
                        b.x, b.y, b.z, b.tag, b.tag, r, i, haloTransform(HALOS[r][0], phi, HALOS[r][2], 0.45));
            }
        }
    }

    /** Re-pose every gem for the current spin angle, interpolated over 10 ticks. */
    private static void spinHalos(Boss b) {
        // Called only on multiples of 10 ticks, so each call advances the rings by 0.35 rad; the
        // sign in HALOS[r][3] turns the two rings in opposite directions.
        double turn = b.age * 0.035;
        for (int r = 0; r < HALOS.length; r++) {
            int n = (int) HALOS[r][1];
            for (int i = 0; i < n; i++) {
                double phi = Math.PI * 2 * i / n + turn * HALOS[r][3];
                Cmd.run(b.level,
                        "data merge entity @e[tag=%s_h%d_%d,limit=1] {start_interpolation:0,interpolation_duration:10,transformation:%s}",
                        b.tag, r, i, haloTransform(HALOS[r][0], phi, HALOS[r][2], 0.45));
            }
        }
    }

    // ---------------- FEAR: freeze everyone, drown them in darkness ----------------

    private static boolean fear(Boss b, ServerPlayer target) {
        ServerLevel level = b.level;
        if (b.t == 1) {
            Cmd.run(level, "playsound minecraft:entity.ender_dragon.growl hostile @a %.1f %.1f %.1f 8 0.5", b.x, b.y, b.z);
            Cmd.run(level, "playsound minecraft:entity.warden.roar hostile @a %.1f %.1f %.1f 8 1.4", b.x, b.y, b.z);
            FxNet.send(level, "ring", b.x, b.y, b.z, 160, "36,30,1,0.85,0.35");
            FxNet.send(level, "burst", b.x, b.y + 12, b.z, 160, "9,1,0.9,0.5,20");
            FxNet.shake(level, b.x, b.y, b.z, 50, 1.0);
            for (ServerPlayer p : FxNet.nearby(level, b.x, b.y, b.z, 34)) {
                Cmd.run(level, "effect give %s minecraft:slowness 3 6 true", p.getUUID());
                Cmd.run(level, "effect give %s minecraft:darkness 5 0 true", p.getUUID());
                Cmd.run(level, "effect give %s minecraft:weakness 6 1 true", p.getUUID());
                Cmd.run(level, "title %s times 2 30 10", p.getUUID());
                Cmd.run(level, "title %s subtitle {\"text\":\"You are frozen in fear\",\"color\":\"gray\",\"italic\":true}", p.getUUID());
                Cmd.run(level, "title %s title {\"text\":\"KNEEL\",\"color\":\"gold\",\"bold\":true}", p.getUUID());
            }
        }
        return b.t > 40;
    }

    // ---------------- HOLY SPEAR: aim, fly, detonate ----------------

    private static final int AIM = 34, FLY_SPEED = 3;

    /**
     * The spear appears 19 blocks above the boss on t == 1, tracks the target while aiming, then
     * flies in a straight line and explodes at the aim point. The random suffix keeps its tag
     * apart from the body's.
     */
    private static boolean spear(Boss b, ServerPlayer target) {
        ServerLevel level = b.level;
        if (b.t == 1) {
            b.spearTag = b.tag + "_spear_" + level.getRandom().nextInt(100000);
            b.spearPos = new Vec3(b.x, b.y + 19, b.z); // the sky
            DisplayModels.summon(level, GodModels.SPEAR, b.spearPos.x, b.spearPos.y, b.spearPos.z, b.yaw, 1.3f, b.spearTag, true);
            Cmd.run(level, "playsound minecraft:item.trident.riptide_3 hostile @a %.1f %.1f %.1f 6 0.6", b.x, b.y, b.z);
            FxNet.send(level, "burst", b.spearPos.x, b.spearPos.y, b.spearPos.z, 160, "4,1,0.95,0.7,25");
        }
        if (b.t <= AIM) {
            // the spear strains after your last known position — strafe and it misses
            if (b.t < AIM - 8) b.spearTarget = target.position().add(0, 0.6, 0);
            // The direction is recomputed from the current spear position every aiming tick and
            // frozen at t = 34 for the flight.
            b.spearDir = b.spearTarget.subtract(b.spearPos).normalize();
            aimSpear(b);
            if (b.t % 4 == 0) FxNet.send(level, "laser", b.spearPos.x, b.spearPos.y, b.spearPos.z, 120,
                    FxNet.f(b.spearTarget.x) + "," + FxNet.f(b.spearTarget.y) + "," + FxNet.f(b.spearTarget.z) + ",1,0.85,0.3");
            if (b.t == AIM - 8) Cmd.run(level, "playsound minecraft:block.beacon.activate hostile @a %.1f %.1f %.1f 4 1.8", b.spearPos.x, b.spearPos.y, b.spearPos.z);
            return false;
        }
        // flying
        Vec3 next = b.spearPos.add(b.spearDir.scale(FLY_SPEED));
        double left = b.spearTarget.distanceTo(b.spearPos);
        // It strikes when the remaining distance is at most one step, or after 60 ticks of flight;
        // the blast always lands on spearTarget, not on the tip's exact position.
        if (left <= FLY_SPEED || b.t > AIM + 60) { // impact (or the flight timed out)
            Vec3 hit = b.spearTarget;
            // ExplosionInteraction.NONE gives the explosion effects and damage without breaking
            // blocks.
            level.explode(null, hit.x, hit.y, hit.z, 3.5f, Level.ExplosionInteraction.NONE);
            FxNet.send(level, "burst", hit.x, hit.y + 0.5, hit.z, 160, "6,1,0.9,0.55,26");
            FxNet.send(level, "ring", hit.x, hit.y, hit.z, 160, "14,26,1,0.85,0.4");
            FxNet.shake(level, hit.x, hit.y, hit.z, 40, 0.9);
            Cmd.run(level, "playsound minecraft:item.trident.thunder hostile @a %.1f %.1f %.1f 6 0.7", hit.x, hit.y, hit.z);
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, new AABB(hit, hit).inflate(5.0),
                    en -> en.isAlive() && !en.getUUID().equals(b.driver))) {
                double d = v.position().distanceTo(hit);
                // Damage falls off linearly from 30 at the centre; a victim 3 blocks away takes
                // 15. The driver is excluded by UUID.
                FxNet.hurt(level, v, (float) (30.0 * (1 - d / 6.0)));
            }
            DisplayModels.remove(level, b.spearTag);
            b.spearTag = null;
            return true;
        }
        b.spearPos = next;
        aimSpear(b);
        if (b.t % 4 == 0) { // glint along the shaft
            // A particle 7.5 blocks behind the tip, along the shaft.
            Vec3 glint = next.subtract(b.spearDir.scale(7.5));
            Cmd.run(level, "particle minecraft:end_rod %.2f %.2f %.2f 0.06 0.06 0.06 0 1 force", glint.x, glint.y, glint.z);
        }
        return false;
    }

    /**
     * Turns the spear model toward spearDir. Pitch is −asin(dy), so a downward flight gives a
     * positive pitch, as Minecraft expects. The clamp keeps asin in range when normalisation
     * rounds dy just past ±1.
     */
    private static void aimSpear(Boss b) {
        Vec3 d = b.spearDir;
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, d.y))));
        Cmd.run(b.level, "execute as @e[tag=%s] run tp @s %.3f %.3f %.3f %.2f %.2f",
                b.spearTag, b.spearPos.x, b.spearPos.y, b.spearPos.z, yaw, pitch);
    }

    // ---------------- PLANET THROW: rift hand, planet tears out, meteor strike ----------------

    // palette: surface A, surface B, glow (rgb)
    private static final String[][] PLANET_LOOKS = {
            {"minecraft:magma_block", "minecraft:orange_concrete", "1,0.45,0.1"},   // volcanic
            {"minecraft:blue_ice", "minecraft:packed_ice", "0.55,0.85,1"},          // ice world
            {"minecraft:orange_terracotta", "minecraft:yellow_terracotta", "1,0.75,0.35"}, // gas giant
            {"minecraft:lime_concrete", "minecraft:green_concrete", "0.5,1,0.4"},  // living world
            {"minecraft:purple_concrete", "minecraft:crying_obsidian", "0.75,0.4,1"}, // alien mind
            {"minecraft:blue_concrete", "minecraft:lime_concrete", "0.3,0.6,1"},    // water world
            {"minecraft:red_terracotta", "minecraft:orange_terracotta", "1,0.35,0.2"}, // mars
            {"minecraft:pink_concrete", "minecraft:purple_concrete", "1,0.5,0.85"}, // flesh moon
            {"minecraft:cyan_terracotta", "minecraft:cyan_concrete", "0.3,0.9,0.85"}, // ocean ruin
    };
    /**
     * Radius of every thrown planet, in blocks.
     */
    private static final double PLANET_R = 3.2;
    /**
     * Lifetime passed to the client rift effect.
     */
    private static final int RIFT_LIFE = 80;
    /**
     * Planet ages: hidden until EMERGE (14), rising until LOCK (42), held until THROW (56). CYCLE
     * (62) is the gap between successive rifts in planets().
     */
    private static final int EMERGE = 14, GROW = EMERGE + 8, LOCK = EMERGE + 28, THROW = EMERGE + 42, CYCLE = THROW + 6;

    /** Voxel planet: latitude rings filled with overlapping slabs, surface panels picked by a
     * terrain pass over latitude + longitude, and optional ring decorations. */
    private static List<DisplayModels.Part> planetModel(int kind, double R) {
        List<DisplayModels.Part> parts = new ArrayList<>();
        int layers = 7;
        for (int i = 0; i < layers; i++) {
            double y0 = -R + 2 * R * i / layers, y1 = -R + 2 * R * (i + 1) / layers;
            double ym = (y0 + y1) / 2;
            // Radius of the sphere at the slab's mid-height. For the middle slab (i = 3) ym is 0,
            // so r equals R = 3.2; the 0.05 floor keeps sqrt from taking a negative.
            double r = Math.sqrt(Math.max(0.05, R * R - ym * ym));
            String blk = planetSurface(kind, ym / R, 0.3, i * 0.8);
            for (int k = 0; k < 3; k++) { // chord-fill a ring
                // At t = 15°, 45° and 75° each box measures 2r·cos t by 2r·sin t, so its corners
                // touch the circle. Together the three approximate a disc.
                double t = (k + 0.5) / 3 * Math.PI / 2;
                parts.add(new DisplayModels.Part(blk, 0, (float) ym, 0, (float) (2 * r * Math.cos(t)),
                        (float) (y1 - y0), (float) (2 * r * Math.sin(t)), 0));
            }
            // terrain: 8 evenly spaced panels per layer, each block picking its own surface face.
            // Coplanar same-size panels Z-fight; staggering the angle breaks the ties.
            if (i != 0 && i != layers - 1) {
                for (int k = 0; k < 8; k++) {
                    // Panels sit every 45°; odd slabs shift them by 0.1 rad so panels in adjacent
                    // slabs do not share a plane.
                    double angle = k * Math.PI / 4 + (i % 2) * 0.1;
                    double px = Math.sin(angle), pz = Math.cos(angle);
                    String skin = planetSurface(kind, ym / R, px, pz);
                    // Panels are set just inside the slab edge (0.94 r), 0.76 r wide and 0.1 R
                    // deep, and face outward along the angle through the yaw argument.
                    double surface = r * 0.94;
                    parts.add(new DisplayModels.Part(skin, (float) (px * surface), (float) ym, (float) (pz * surface),
                            (float) (r * 0.76), (float) ((y1 - y0) * 0.97), (float) (R * 0.1),
                            (float) Math.toDegrees(angle)));
                }
            }
        }
        // calcite arcs above and below the equator
        if (kind == 5 || kind == 8) {
            for (int k = 0; k < 6; k++) {
                double angle = k * Math.PI / 3 + 0.25;
                // Six calcite strips alternate between 0.27 R above and 0.31 R below the equator,
                // placed at the sphere's radius for that height plus 2%.
                double h = R * (k % 2 == 0 ? 0.27 : -0.31);
                double r = Math.sqrt(R * R - h * h) * 1.02;
                parts.add(new DisplayModels.Part("minecraft:calcite", (float) (Math.sin(angle) * r), (float) h,
                        (float) (Math.cos(angle) * r), (float) (R * 0.46), (float) (R * 0.055), (float) (R * 0.07),
                        (float) Math.toDegrees(angle)));
            }
        }
        // classic ring: 24 wedges around the planet
        if (kind == 2 || kind == 7) {
            for (int k = 0; k < 24; k++) {
                double t = k * Math.PI / 12;
                // The ring sits at 1.55 R and its height follows sin(t)·0.3 R, which tilts it.
                // Wedge 0 uses gray terracotta, 3 smooth quartz and 1 bone block; multiples of 4
                // take the gray first.
                double r = R * 1.55;
                String block = k % 4 == 0 ? "minecraft:gray_terracotta"
                        : k % 3 == 0 ? "minecraft:smooth_quartz" : "minecraft:bone_block";
                parts.add(new DisplayModels.Part(block, (float) (Math.sin(t) * r), (float) (Math.sin(t) * R * 0.3),
                        (float) (Math.cos(t) * r), (float) (r * 0.255), 0.1f, (float) (R * 0.27), (float) Math.toDegrees(t)));
            }
        }
        return parts;
    }

    /** Deterministic pseudo-terrain: keyed on latitude and position so it is identical every call
     * and different planets get different relief. */
    private static String planetSurface(int kind, double latitude, double x, double z) {
        double terrain = Math.sin(x * 3.1 + z * 1.7) + 0.55 * Math.cos(z * 4.3 - latitude * 6)
                + 0.35 * Math.sin(x * 7 + latitude * 8);
        return switch (kind) {
            case 0 -> Math.abs(terrain) < 0.36 ? "minecraft:magma_block"
                    : terrain > 0.4 ? "minecraft:polished_blackstone" : "minecraft:basalt";
            case 1 -> Math.abs(latitude) > 0.55 ? "minecraft:snow_block"
                    : terrain > 0.35 ? "minecraft:blue_ice" : "minecraft:packed_ice";
            case 2 -> Math.sin(latitude * 22 + x * 0.6 + z * 0.3) > 0.35 ? "minecraft:yellow_terracotta"
                    : terrain > 1.0 ? "minecraft:red_terracotta" : "minecraft:orange_terracotta";
            case 3 -> terrain > 0.55 ? "minecraft:lime_terracotta"
                    : terrain < -0.6 ? "minecraft:green_terracotta" : "minecraft:green_concrete";
            case 4 -> Math.abs(terrain) < 0.4 ? "minecraft:crying_obsidian"
                    : terrain > 0.6 ? "minecraft:amethyst_block" : "minecraft:obsidian";
            case 5 -> Math.abs(latitude) > 0.67 ? "minecraft:snow_block"
                    : terrain > 0.55 ? "minecraft:moss_block"
                    : terrain > 0.3 ? "minecraft:sandstone" : "minecraft:blue_concrete";
            case 6 -> terrain > 0.7 ? "minecraft:red_sandstone"
                    : terrain < -0.65 ? "minecraft:brown_terracotta" : "minecraft:red_terracotta";
            case 7 -> Math.sin(latitude * 18 + terrain) > 0 ? "minecraft:magenta_terracotta"
                    : "minecraft:pink_terracotta";
            default -> Math.sin(latitude * 18 + terrain * 0.6) > 0.2 ? "minecraft:cyan_terracotta"
                    : terrain > 0.75 ? "minecraft:light_blue_terracotta" : "minecraft:cyan_concrete";
        };
    }

    /**
     * Opens 2 rifts, or 3 when angry, one every CYCLE ticks starting at t = 4, and letterboxes the
     * screen for (count−1)·62 + 86 ticks: 148 for two rifts, 210 for three.
     */
    private static boolean planets(Boss b, ServerPlayer target) {
        ServerLevel level = b.level;
        int count = b.angry ? 3 : 2; // angry: three rifts instead of two
        int total = (count - 1) * CYCLE + THROW + 30;
        if (b.t == 1) {
            FxNet.send(level, "letterbox", b.x, b.y, b.z, 90, String.valueOf(total));
            Cmd.run(level, "playsound minecraft:entity.ender_dragon.growl hostile @a %.1f %.1f %.1f 8 0.5", b.x, b.y, b.z);
            Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..90] actionbar {\"text\":\"Aurelion tears open reality... DODGE THE PLANETS!\",\"color\":\"light_purple\",\"bold\":true}", b.x, b.y, b.z);
        }
        for (int i = 0; i < count; i++) {
            if (b.t == 4 + i * CYCLE) openRift(b, target, i);
        }
        // Ends at t = 129 for two rifts and t = 191 for three. The last planet is still in the air
        // then; tickPlanets finishes it after the move has ended.
        return b.t > 4 + (count - 1) * CYCLE + THROW + 6;
    }

    /** Opens a rift beside the god's hand and queues a planet to emerge from it. */
    private static void openRift(Boss b, ServerPlayer target, int i) {
        ServerLevel level = b.level;
        RandomSource r = level.getRandom();
        double yaw = Math.toRadians(b.yaw);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Perpendicular to the facing direction; its sign flips with each rift, so the rifts
        // alternate between the two sides of the boss.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale(i % 2 == 0 ? 1 : -1); // alternate hands
        // The rift is 8 blocks to the side, 2.5 forward and 12 up, or 14.5 up for odd-numbered
        // rifts.
        Vec3 rift = new Vec3(b.x, b.y, b.z).add(side.scale(8)).add(fwd.scale(2.5))
                .add(0, 12 + (i % 2) * 2.5, 0);
        Vec3 face = target != null ? new Vec3(target.getX() - rift.x, 0, target.getZ() - rift.z) : fwd;
        // Falls back to the boss's forward direction when there is no target or the target is
        // almost exactly below the rift, where normalising would be meaningless.
        face = face.lengthSqr() < 1e-4 ? fwd : face.normalize();
        Vec3 hand = new Vec3(b.x, b.y + 10.5, b.z).add(side.scale(2.2));
        FxNet.send(level, "laser", hand.x, hand.y, hand.z, 200,
                FxNet.f(rift.x) + "," + FxNet.f(rift.y) + "," + FxNet.f(rift.z) + ",1,0.85,0.4");
        FxNet.send(level, "rift", rift.x, rift.y, rift.z, 220, RIFT_LIFE + "," + FxNet.f(face.x) + "," + FxNet.f(face.z) + ",9.5");
        FxNet.shake(level, rift.x, rift.y, rift.z, 50, 0.45);
        Cmd.run(level, "playsound minecraft:block.glass.break hostile @a %.1f %.1f %.1f 6 0.5", rift.x, rift.y, rift.z);
        Cmd.run(level, "playsound minecraft:entity.warden.sonic_charge hostile @a %.1f %.1f %.1f 6 0.7", rift.x, rift.y, rift.z);
        Cmd.run(level, "playsound minecraft:block.end_portal.spawn hostile @a %.1f %.1f %.1f 3 1.5", rift.x, rift.y, rift.z);

        // The same random kind picks both the glow colour and the model, so the two always match.
        int kind = r.nextInt(PLANET_LOOKS.length);
        String[] col = PLANET_LOOKS[kind][2].split(",");
        String tag = b.tag + "_planet_" + i + "_" + r.nextInt(100000);
        b.planets.add(new Planet(tag, planetModel(kind, PLANET_R),
                new float[]{Float.parseFloat(col[0]), Float.parseFloat(col[1]), Float.parseFloat(col[2])},
                rift, face));
    }

    /**
     * Converts a model Part, a box centred at (cx, cy, cz) and turned by yaw, into a block_display
     * transform. The unit cube is scaled to size, rotated about Y by the quaternion (0, sin a/2,
     * 0, cos a/2) and translated so its rotated centre lands on (cx, cz) with its bottom at cy −
     * sy/2. Factor f scales the whole model about the planet origin: 0.04 when it emerges, 1 at
     * full size.
     */
    private static String planetPiece(DisplayModels.Part q, double f) {
        double a = Math.toRadians(q.yawDeg()), h = a / 2;
        double hx = q.sx() / 2.0, hz = q.sz() / 2.0;
        return String.format(Locale.ROOT,
                "{left_rotation:[0f,%.5ff,0f,%.5ff],right_rotation:[0f,0f,0f,1f],translation:[%.3ff,%.3ff,%.3ff],scale:[%.3ff,%.3ff,%.3ff]}",
                Math.sin(h), Math.cos(h),
                (q.cx() - hx * Math.cos(a) - hz * Math.sin(a)) * f,
                (q.cy() - q.sy() / 2.0f) * f,
                (q.cz() + hx * Math.sin(a) - hz * Math.cos(a)) * f,
                q.sx() * f, q.sy() * f, q.sz() * f);
    }

    /**
     * Advances each planet one tick through its phases, keyed on its own age; planets move even
     * after the PLANETS move has ended.
     */
    private static void tickPlanets(Boss b, ServerPlayer target) {
        ServerLevel level = b.level;
        for (Planet p : b.planets) {
            if (p.landed) continue;
            p.age++;
            int a = p.age;
            if (a < EMERGE) continue; // hidden while the rift brightens

            // At age 14 each part is summoned at 4% scale, 0.8 blocks back inside the rift along
            // face. continue skips the shared teleport at the end of the loop.
            if (a == EMERGE) { // the planet is born tiny in the portal mouth
                p.pos = p.rift.subtract(p.face.scale(0.8));
                for (int k = 0; k < p.parts.size(); k++) {
                    DisplayModels.Part q = p.parts.get(k);
                    Cmd.run(level, "summon minecraft:block_display %.3f %.3f %.3f {Tags:[\"chaos_part\",\"%s\",\"%s_%d\"],"
                            + "teleport_duration:2,view_range:8f,width:16f,height:16f,brightness:{sky:15,block:15},"
                            + "block_state:{Name:\"%s\"},transformation:%s}",
                            p.pos.x, p.pos.y, p.pos.z, p.tag, p.tag, k, q.block(), planetPiece(q, 0.04));
                }
                Cmd.run(level, "playsound minecraft:entity.warden.emerge hostile @a %.1f %.1f %.1f 5 0.6", p.rift.x, p.rift.y, p.rift.z);
                Cmd.run(level, "playsound minecraft:block.respawn_anchor.charge hostile @a %.1f %.1f %.1f 4 0.5", p.rift.x, p.rift.y, p.rift.z);
                continue;
            }

            // At age 15 every piece starts a 22-tick interpolation to full scale.
            if (a == EMERGE + 1) { // the planet grows to full scale
                for (int k = 0; k < p.parts.size(); k++) {
                    Cmd.run(level, "data merge entity @e[tag=%s_%d,limit=1] {start_interpolation:0,"
                            + "interpolation_duration:%d,transformation:%s}",
                            p.tag, k, 22, planetPiece(p.parts.get(k), 1.0));
                }
            }

            if (a < LOCK) { // rising and spinning out of the portal
                // Ages 14 to 41 ease outward along face from −0.8 to 5.2 blocks with smoothstep;
                // for example, at age 28 f is 0.5 and the planet is 2.2 blocks out.
                double f = smooth((a - EMERGE) / (double) (LOCK - EMERGE));
                p.pos = p.rift.add(p.face.scale(-0.8 + 6.0 * f));
                p.spin += 1.5f;
                if (a % 2 == 0) Cmd.run(level, "particle minecraft:reverse_portal %.2f %.2f %.2f 1.5 1.5 1.5 0.2 4 force", p.pos.x, p.pos.y, p.pos.z);
            } else if (a < THROW) { // held and shaking before the throw
                // The strike point is locked 14 ticks before the throw, at the target's feet, or
                // 14 blocks in front of the boss with no target. It is raised to ground height
                // when ground is found and then 1.5 blocks higher.
                if (a == LOCK) { // last chance to sidestep the throw: the strike site is marked now
                    Vec3 land = target != null ? new Vec3(target.getX(), target.getY(), target.getZ())
                            : new Vec3(b.x, b.y, b.z).add(p.face.scale(14));
                    int gy = FxNet.groundY(level, land.x, land.z);
                    double ly = gy <= level.getMinY() + 2 ? land.y : gy;
                    p.to = new Vec3(land.x, ly + 1.5, land.z);
                    FxNet.send(level, "bigtarget", land.x, ly, land.z, 160, "38,6");
                    Cmd.run(level, "playsound minecraft:block.beacon.activate hostile @a %.1f %.1f %.1f 4 0.5", land.x, ly, land.z);
                }
                double f = (a - LOCK) / (double) (THROW - LOCK);
                double jig = 0.25 * f; // strain builds as the throw nears
                // Starts at 5.2, where the rise ended, and eases back toward 2.8 as a wind-up; the
                // random jitter grows with f toward ±0.125 on each axis.
                Vec3 held = p.rift.add(p.face.scale(5.2 - 2.4 * smooth(f)));
                p.pos = held.add((level.getRandom().nextDouble() - 0.5) * jig,
                        (level.getRandom().nextDouble() - 0.5) * jig, (level.getRandom().nextDouble() - 0.5) * jig);
                p.spin += 2.0f + 10.0f * (float) f;
                if (a % 2 == 0) Cmd.run(level, "particle minecraft:end_rod %.2f %.2f %.2f 2.5 2.5 2.5 0.15 12 force", p.pos.x, p.pos.y, p.pos.z);
                if (a == LOCK + 4) {
                    Cmd.run(level, "playsound minecraft:item.trident.riptide_3 hostile @a %.1f %.1f %.1f 5 0.5", p.pos.x, p.pos.y, p.pos.z);
                }
            } else if (a == THROW) { // launch — locked onto the strike point
                p.from = p.pos;
                // Flight time is the distance divided by 2.4, clamped to 10..22 ticks; a 36-block
                // throw takes 15 ticks.
                p.flight = (int) Math.max(10, Math.min(22, p.from.distanceTo(p.to) / 2.4));
                FxNet.send(level, "comet", p.from.x, p.from.y, p.from.z, 220,
                        FxNet.f(p.to.x) + "," + FxNet.f(p.to.y) + "," + FxNet.f(p.to.z) + "," + p.flight + ","
                                + p.col[0] + "," + p.col[1] + "," + p.col[2] + ",3.2");
                FxNet.shake(level, p.from.x, p.from.y, p.from.z, 40, 0.35);
                Cmd.run(level, "playsound minecraft:entity.wither.shoot hostile @a %.1f %.1f %.1f 6 0.4", p.from.x, p.from.y, p.from.z);
                Cmd.run(level, "playsound minecraft:entity.ender_dragon.flap hostile @a %.1f %.1f %.1f 6 0.6", p.from.x, p.from.y, p.from.z);
                p.spin += 12.0f;
            } else { // incoming — tumbling fast, gaining speed
                // The 1.6 exponent makes the planet speed up as it falls: halfway through the
                // flight time it has covered about 33% of the path.
                double f = Math.pow(Math.min(1.0, (double) (a - THROW) / p.flight), 1.6);
                p.pos = new Vec3(p.from.x + (p.to.x - p.from.x) * f, p.from.y + (p.to.y - p.from.y) * f,
                        p.from.z + (p.to.z - p.from.z) * f);
                p.spin += 14.0f;
                if (a - THROW >= p.flight) {
                    impact(b, p);
                    continue;
                }
            }
            // Rotating the part entities by yaw spins the whole model around the planet centre,
            // since each part's transform is relative to its entity.
            Cmd.run(level, "execute as @e[tag=%s] run tp @s %.3f %.3f %.3f %.1f 0", p.tag, p.pos.x, p.pos.y, p.pos.z, p.spin % 360);
        }
        // Landed planets are removed after the loop, because removing from the list while
        // iterating over it would throw ConcurrentModificationException.
        b.planets.removeIf(p -> p.landed);
    }

    private static void impact(Boss b, Planet p) {
        ServerLevel level = b.level;
        p.landed = true;
        Vec3 c = p.to;
        // Unlike the spear, TNT interaction lets the planet break blocks.
        level.explode(null, c.x, c.y, c.z, 6.0f, Level.ExplosionInteraction.TNT);
        FxNet.vaporizeDrops(level, c.x, c.y, c.z, 20);
        FxNet.send(level, "burst", c.x, c.y + 1, c.z, 200, "8," + p.col[0] + "," + p.col[1] + "," + p.col[2] + ",34");
        FxNet.send(level, "ring", c.x, c.y - 1, c.z, 200, "26,34," + p.col[0] + "," + p.col[1] + "," + p.col[2]);
        FxNet.flash(level, c.x, c.y, c.z, 40, 0.5);
        FxNet.shake(level, c.x, c.y, c.z, 70, 1.1);
        Cmd.run(level, "playsound minecraft:entity.generic.explode hostile @a %.1f %.1f %.1f 8 0.5", c.x, c.y, c.z);
        Cmd.run(level, "playsound minecraft:entity.dragon_fireball.explode hostile @a %.1f %.1f %.1f 8 0.6", c.x, c.y, c.z);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(8.0),
                en -> en.isAlive() && !en.getUUID().equals(b.driver))) {
            double d = v.position().distanceTo(c);
            // Linear falloff from 28 at the centre, about 14 at 4.5 blocks, and none from 8.5
            // blocks outward.
            if (d < 8.5) FxNet.hurt(level, v, (float) (28.0 * (1 - d / 9.0)));
        }
        DisplayModels.remove(level, p.tag);
    }

    /**
     * Smoothstep after clamping to [0, 1]: smooth(0.25) = 0.15625, smooth(0.5) = 0.5.
     */
    private static double smooth(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x); // ease-in-out
    }

    // ---------------- HOLY LIGHT: golden pillars hunt your feet ----------------

    private static boolean holyLight(Boss b, ServerPlayer target) {
        ServerLevel level = b.level;
        RandomSource r = level.getRandom();
        if (b.t == 1) {
            Cmd.run(level, "playsound minecraft:block.beacon.power_select hostile @a %.1f %.1f %.1f 6 1.4", b.x, b.y, b.z);
            for (int i = 0; i < 12; i++) { // first pillar on the target, the rest scattered around
                double a = r.nextDouble() * Math.PI * 2;
                double d = i == 0 ? 0 : 2 + r.nextDouble() * 12;
                double tx = target.getX() + Math.cos(a) * d;
                double tz = target.getZ() + Math.sin(a) * d;
                int ty = FxNet.groundY(level, tx, tz);
                // With no ground found the mark falls back to the target's block height.
                if (ty <= level.getMinY() + 2) ty = (int) target.getY();
                b.lights.add(new Vec3(tx, ty, tz));
                FxNet.send(level, "bigtarget", tx, ty, tz, 120, "30,2.5");
            }
        }
        return b.t > 32;
    }

    /**
     * Strikes every marked site once. tickLights runs before step increments t, so this fires on
     * the tick after holyLight's 30th call, 30 ticks after the marks appear.
     */
    private static void tickLights(Boss b) {
        if (b.lights.isEmpty() || b.move != Move.LIGHT) return;
        if (b.t == 30) {
            ServerLevel level = b.level;
            for (Vec3 v : b.lights) {
                FxNet.send(level, "pillar", v.x, v.y, v.z, 160, "1,0.88,0.45");
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(v, v).inflate(2.5, 6.0, 2.5), en -> en.isAlive() && !en.getUUID().equals(b.driver))) {
                    FxNet.hurt(level, e, 12.0f);
                    e.igniteForSeconds(4f);
                }
            }
            Cmd.run(level, "playsound minecraft:entity.lightning_bolt.thunder hostile @a %.1f %.1f %.1f 6 1.6", b.x, b.y, b.z);
            b.lights.clear();
        }
    }

    // ---------------- defeat ----------------

    private static void defeated(Boss b) {
        ServerLevel level = b.level;
        FxNet.send(level, "godlight", b.x, b.y, b.z, 300, "60");
        FxNet.send(level, "burst", b.x, b.y + 5, b.z, 300, "14,1,0.9,0.5,60");
        FxNet.send(level, "ring", b.x, b.y, b.z, 300, "60,60,1,0.85,0.35");
        FxNet.flash(level, b.x, b.y, b.z, 120, 0.8);
        Cmd.run(level, "playsound minecraft:ui.toast.challenge_complete master @a %.1f %.1f %.1f 10 1", b.x, b.y, b.z);
        Cmd.run(level, "playsound minecraft:entity.ender_dragon.death hostile @a %.1f %.1f %.1f 10 1.3", b.x, b.y, b.z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] times 10 80 20", b.x, b.y, b.z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] subtitle {\"text\":\"The God of the Overworld has fallen\",\"color\":\"white\"}", b.x, b.y, b.z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] title {\"text\":\"VICTORY\",\"color\":\"gold\",\"bold\":true}", b.x, b.y, b.z);
        // the divine spoils: an unbreakable crown, and a shower of the finest things
        double gx = b.x, gz = b.z;
        int gy = FxNet.groundY(level, gx, gz);
        // Loot drops one block above the ground under the boss, or one block above the boss when
        // no ground is found.
        double y = gy <= level.getMinY() + 2 ? b.y + 1 : gy + 1;
        Cmd.run(level, "summon minecraft:item %.2f %.2f %.2f {Item:{id:\"minecraft:golden_helmet\",count:1,components:{"
                + "\"minecraft:item_name\":{\"text\":\"Crown of Aurelion\",\"color\":\"gold\"},\"minecraft:rarity\":\"epic\","
                + "\"minecraft:unbreakable\":{},"
                + "\"minecraft:enchantments\":{\"minecraft:protection\":5,\"minecraft:respiration\":3,\"minecraft:thorns\":3},"
                + "\"minecraft:attribute_modifiers\":[{type:\"minecraft:max_health\",amount:10,id:\"chaos_mod:crown_health\",operation:\"add_value\",slot:\"head\"},"
                + "{type:\"minecraft:armor\",amount:6,id:\"chaos_mod:crown_armor\",operation:\"add_value\",slot:\"head\"}]}}}", gx, y, gz);
        Cmd.run(level, "summon minecraft:item %.2f %.2f %.2f {Item:{id:\"minecraft:enchanted_golden_apple\",count:3}}", gx, y, gz);
        Cmd.run(level, "summon minecraft:item %.2f %.2f %.2f {Item:{id:\"minecraft:diamond\",count:16}}", gx, y, gz);
        Cmd.run(level, "summon minecraft:item %.2f %.2f %.2f {Item:{id:\"minecraft:nether_star\",count:2}}", gx, y, gz);
        Cmd.run(level, "summon minecraft:experience_orb %.2f %.2f %.2f {Value:500}", gx, y, gz);
    }

    /** Forgets the current boss. */
    public static void resetSession() {
        boss = null;
    }
}
