/*
 * Turns a player's attack on a villager into a scripted air raid, then drives every active part of
 * it from tick, which the server must call once per tick. onVillagerAttacked checks a per-level
 * cooldown, rings bells, plays the siren, shelters villagers and shows titles, and queues a
 * delayed launchBomber on the shared SCHEDULED list. Each bomber flies straight over its aim point
 * and drops nukes just before reaching it. Each nuke falls until it meets the surface and becomes
 * a NukeExplosion, which is ticked until it reports itself finished. All of this lives in static
 * lists shared by every level, and resetSession empties them.
 */
package com.telrelin.airraid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AirRaidManager {
    private AirRaidManager() {}

    /** Runs the timed beats of the event: bells and the bomber launch. */
    private record Scheduled(int runAt, Runnable action) {}

    /** A scripted flight across the target, entering on one side and leaving on the other. */
    private static final class Bomber {
        final ServerLevel level;
        final String tag;
        final UUID target;       // the player who triggered the raid
        double x, y, z;
        double dx, dz;           // unit flight direction
        /**
         * Follows the player only while the bomber is more than 70 blocks short of it, so the drop
         * window always aims at a fixed point.
         */
        double targetX, targetZ; // aim point - updated as the target moves
        double traveled = 0;
        int nukesDropped = 0;
        /**
         * Starting at 99, which is above TICKS_BETWEEN_DROPS, lets the first drop happen on the
         * first tick inside the window.
         */
        int ticksSinceDrop = 99;
        boolean flybyPlayed = false;

        Bomber(ServerLevel level, String tag, UUID target,
               double x, double y, double z, double dx, double dz,
               double targetX, double targetZ) {
            this.level = level;
            this.tag = tag;
            this.target = target;
            this.x = x;
            this.y = y;
            this.z = z;
            this.dx = dx;
            this.dz = dz;
            this.targetX = targetX;
            this.targetZ = targetZ;
        }

        /** Positive once past the target. */
        double alongTrack() {
            // Projects the offset from the aim point onto the unit heading: a bomber that has just
            // launched reads about -150, and the value reaches 0 when it passes abeam of the
            // target.
            return (x - targetX) * dx + (z - targetZ) * dz;
        }
    }

    private static final class Nuke {
        final ServerLevel level;
        final String tag;
        double x, y, z;
        double vx, vy, vz;
        int age = 0;

        Nuke(ServerLevel level, String tag, double x, double y, double z, double vx, double vz) {
            this.level = level;
            this.tag = tag;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            // Every nuke leaves the bomber already sinking at 0.2 blocks per tick, and tickNukes
            // adds gravity from there.
            this.vy = -0.2;
            this.vz = vz;
        }
    }

    /**
     * Shared by bomber and nuke display tags, so no two models in one session get the same tag.
     */
    private static int nextId = 0;

    private static final List<Scheduled> SCHEDULED = new ArrayList<>();
    private static final List<Bomber> BOMBERS = new ArrayList<>();
    private static final List<Nuke> NUKES = new ArrayList<>();
    private static final List<NukeExplosion> EXPLOSIONS = new ArrayList<>();
    /**
     * Server tick before which a level ignores new triggers.
     */
    private static final Map<ServerLevel, Integer> COOLDOWN_UNTIL = new HashMap<>();

    // --- Trigger ------------------------------------------------------------

    /** Called when a player attacks a villager. */
    public static void onVillagerAttacked(ServerLevel level, LivingEntity villager,
                                          Player attacker) {
        int now = level.getServer().getTickCount();
        if (now < COOLDOWN_UNTIL.getOrDefault(level, 0)) return;
        // With a cooldown of 600 ticks, a hit at tick 1000 blocks further raids in this level
        // until tick 1600.
        COOLDOWN_UNTIL.put(level, now + AirRaidConfig.RAID_COOLDOWN_TICKS);

        double vx = villager.getX(), vy = villager.getY(), vz = villager.getZ();
        BlockPos bell = findNearestBell(level, villager.blockPosition());

        // Four bell peals, 7 ticks apart.
        for (int i = 0; i < 4; i++) {
            // Each peal takes a different horizontal facing (data values 0 to 3), so the bell
            // swings a new way every time.
            final int ring = i;
            // Peals run at delays of 0, 7, 14 and 21 ticks.
            schedule(level, i * 7, () -> {
                Cmd.run(level, "playsound minecraft:block.bell.use block @a %.2f %.2f %.2f 3 1", vx, vy, vz);
                if (bell != null) {
                    // Swing the actual bell block.
                    level.blockEvent(bell, Blocks.BELL, 1, Direction.from2DDataValue(ring).get3DDataValue());
                    Cmd.run(level, "playsound minecraft:block.bell.use block @a %d %d %d 4 1",
                            bell.getX(), bell.getY(), bell.getZ());
                }
            });
        }

        // The air siren, over by the bell if there is one.
        double sirenX = bell != null ? bell.getX() + 0.5 : vx;
        double sirenY = bell != null ? bell.getY() : vy;
        double sirenZ = bell != null ? bell.getZ() + 0.5 : vz;
        Cmd.run(level, "playsound chaos_mod:air_raid_siren master @a %.2f %.2f %.2f 8 1 0.35", sirenX, sirenY, sirenZ);

        // Shelter nearby villagers with Resistance for 45 seconds.
        Cmd.run(level,
            "execute positioned %.2f %.2f %.2f run effect give @e[type=minecraft:villager,distance=..%d] minecraft:resistance 45 4 true",
            vx, vy, vz, AirRaidConfig.VILLAGER_SHELTER_RADIUS);

        // Locale.ROOT keeps a decimal point in the selector whatever the server locale is.
        String near = String.format(Locale.ROOT, "@a[x=%.1f,y=%.1f,z=%.1f,distance=..160]", vx, vy, vz);
        Cmd.run(level, "title " + near + " times 5 70 20");
        Cmd.run(level, "title " + near + " subtitle {\"text\":\"The villagers called in a B-2 bomber. RUN.\",\"color\":\"yellow\"}");
        Cmd.run(level, "title " + near + " title {\"text\":\"AIR RAID INCOMING\",\"color\":\"red\",\"bold\":true}");

        // The bomber targets the attacking player, or the villager's spot if they are gone.
        UUID attackerId = attacker.getUUID();
        // The player is looked up by UUID at launch, because the
        // attacker may have logged out, died or changed dimension by then.
        schedule(level, AirRaidConfig.SIREN_LEAD_TICKS, () -> {
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(attackerId);
            if (target != null && target.isAlive() && target.level() == level) {
                launchBomber(level, target.getX(), target.getY(), target.getZ(), attackerId);
            } else {
                launchBomber(level, vx, vy, vz, attackerId);
            }
        });
    }

    // --- Bomber scripting ---------------------------------------------------

    public static void launchBomber(ServerLevel level, double tx, double ty, double tz,
                                    UUID target) {
        RandomSource random = level.getRandom();
        double angle = random.nextDouble() * Math.PI * 2;
        double dx = Math.cos(angle), dz = Math.sin(angle);

        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(tx), (int) Math.floor(tz));
        // Flies 45 blocks above the higher of the target and the surface, capped at 310. A target
        // at y 64 on ground at 70 gives 115.
        double altitude = Math.min(Math.max(ty, ground) + AirRaidConfig.BOMBER_ALTITUDE, 310);

        // Starting 150 blocks back along the heading puts the target in the middle of the flight
        // path.
        double startX = tx - dx * AirRaidConfig.BOMBER_APPROACH_DISTANCE;
        double startZ = tz - dz * AirRaidConfig.BOMBER_APPROACH_DISTANCE;

        String tag = "chaos_b2_" + (nextId++);
        // Turns the heading into a Minecraft yaw, where 0 faces +z. A heading of +x (dx 1, dz 0)
        // gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        DisplayModels.summon(level, DisplayModels.B2_BOMBER, startX, altitude, startZ,
                yaw, AirRaidConfig.BOMBER_SCALE, tag, false);

        BOMBERS.add(new Bomber(level, tag, target, startX, altitude, startZ, dx, dz, tx, tz));
    }

    // --- Tick ----------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();

        // Timed events
        List<Scheduled> due = new ArrayList<>();
        Iterator<Scheduled> sit = SCHEDULED.iterator();
        while (sit.hasNext()) {
            Scheduled s = sit.next();
            if (now >= s.runAt) {
                due.add(s);
                sit.remove();
            }
        }
        due.forEach(s -> s.action.run());

        // This order matters. A nuke dropped this tick falls on the same tick, and an explosion
        // created this tick gets its first tick (age 0, the detonation) at once.
        tickBombers(server);
        tickNukes();

        // Active explosions live until they finish and their delayed sounds are spent.
        EXPLOSIONS.removeIf(NukeExplosion::tick);
    }

    private static void tickBombers(MinecraftServer server) {
        Iterator<Bomber> it = BOMBERS.iterator();
        while (it.hasNext()) {
            Bomber b = it.next();
            double speed = AirRaidConfig.BOMBER_SPEED;
            b.x += b.dx * speed;
            b.z += b.dz * speed;
            b.traveled += speed;
            // The display model moves by the same step, so it stays in line with b.x and b.z.
            DisplayModels.move(b.level, b.tag, b.dx * speed, 0, b.dz * speed);

            double s = b.alongTrack();

            // Track a moving target while the bomber is still far out.
            if (s < -70) {
                ServerPlayer target = server.getPlayerList().getPlayer(b.target);
                if (target != null && target.level() == b.level && target.isAlive()) {
                    b.targetX = target.getX();
                    b.targetZ = target.getZ();
                }
            }

            // Plays once, when the bomber comes within 110 blocks of the aim point. The sound
            // comes from the aim point, 20 blocks below the flight level.
            if (!b.flybyPlayed && s > -110) {
                b.flybyPlayed = true;
                Cmd.run(b.level, "playsound chaos_mod:b2_flyby master @a %.2f %.2f %.2f 12 1 0.4", b.targetX, b.y - 20, b.targetZ);
            }

            b.ticksSinceDrop++;
            // Drop in the window just before reaching the target.
            if (s > -50 && s < -4 && b.nukesDropped < AirRaidConfig.MAX_NUKES
                    && b.ticksSinceDrop >= AirRaidConfig.TICKS_BETWEEN_DROPS) {
                b.ticksSinceDrop = 0;
                b.nukesDropped++;
                dropNuke(b);
            }

            // After 320 blocks (150 on the approach and 170 beyond the target, about 246 ticks)
            // the model is removed.
            if (b.traveled > 320.0) {
                DisplayModels.remove(b.level, b.tag);
                it.remove();
            }
        }
    }

    private static void dropNuke(Bomber b) {
        String tag = "chaos_nuke_" + (nextId++);
        double x = b.x, y = b.y - 2.5, z = b.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-b.dx, b.dz));
        DisplayModels.summon(b.level, DisplayModels.NUKE, x, y, z, yaw, 1.6f, tag, false);

        // Slower than the bomber, so it trails behind along the flight path as it falls.
        double forward = 1.04;
        NUKES.add(new Nuke(b.level, tag, x, y, z, b.dx * forward, b.dz * forward));

        Cmd.run(b.level, "playsound minecraft:block.piston.contract master @a %.2f %.2f %.2f 3 0.5", x, y, z);
    }

    private static void tickNukes() {
        Iterator<Nuke> it = NUKES.iterator();
        while (it.hasNext()) {
            Nuke n = it.next();
            n.age++;
            // Downward speed is capped at 3 blocks per tick.
            n.vy = Math.max(n.vy - AirRaidConfig.NUKE_GRAVITY, -3.0);
            n.vx *= 0.98;
            n.vz *= 0.98;

            int ground = n.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(n.x), (int) Math.floor(n.z));
            // Tests the position after this tick's step, so the nuke detonates before it would
            // sink into the surface.
            boolean touched = n.y + n.vy - 3.3 <= ground;

            // A nuke still falling after 300 ticks detonates anyway.
            if (touched || n.age > 300) {
                detonate(n, ground);
                DisplayModels.remove(n.level, n.tag);
                it.remove();
            } else {
                n.x += n.vx;
                n.y += n.vy;
                n.z += n.vz;
                DisplayModels.move(n.level, n.tag, n.vx, n.vy, n.vz);
                // The launch sound repeats every 10 ticks, starting on tick 1.
                if (n.age % 10 == 1) Cmd.run(n.level, "playsound minecraft:entity.firework_rocket.launch master @a %.2f %.2f %.2f 3 0.5", n.x, n.y, n.z);
                Cmd.run(n.level, "particle minecraft:smoke %.2f %.2f %.2f 0.15 0.3 0.15 0.01 4 force", n.x, n.y + 3.4, n.z);
            }
        }
    }

    private static void detonate(Nuke n, int groundY) {
        // The blast is placed at the surface height of the nuke's column, not at the nuke's own y.
        EXPLOSIONS.add(new NukeExplosion(n.level, n.x, groundY, n.z));
    }

    // --- Helpers -------------------------------------------------------------

    private static void schedule(ServerLevel level, int delayTicks, Runnable action) {
        // Stores an absolute server tick. tick runs the action on the first tick at or after it.
        SCHEDULED.add(new Scheduled(level.getServer().getTickCount() + delayTicks, action));
    }

    private static BlockPos findNearestBell(ServerLevel level, BlockPos center) {
        int r = AirRaidConfig.BELL_SEARCH_RADIUS;
        int h = AirRaidConfig.BELL_SEARCH_HEIGHT;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans an 81 by 21 by 81 block box and keeps the bell with the smallest squared distance.
        // On a tie, the first bell found stays.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -h, -r), center.offset(r, h, r))) {
            if (level.getBlockState(pos).is(Blocks.BELL)) {
                double d = pos.distSqr(center);
                if (d < bestDist) {
                    bestDist = d;
                    // betweenClosed reuses one mutable position, so the match must be copied
                    // before the loop moves on.
                    best = pos.immutable();
                }
            }
        }
        return best;
    }

    /**
     * Drops every pending beat, bomber, nuke, explosion and cooldown. nextId keeps counting.
     */
    public static void resetSession() {
        SCHEDULED.clear();
        BOMBERS.clear();
        NUKES.clear();
        EXPLOSIONS.clear();
        COOLDOWN_UNTIL.clear();
    }
}
