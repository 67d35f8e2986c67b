/*
 * Runs two overworld events, one at a time, driven by the server tick: a hand that lifts a
 * 32-by-32 slab of terrain with the players standing on it, and an eye that takes players who move
 * while it watches. Each event lives in a static field that is non-null only while it runs, and
 * tick advances it by one age step per call. Every 20 ticks, schedule starts one when the day
 * number and time of day fit and neither event is running. Chunks stay loaded by PORTAL tickets
 * until cleanup, and display entities are matched by per-run tags so that leftovers found on load
 * are discarded.
 */
package com.telrelin.dread;

import com.telrelin.TelreLin;
import com.telrelin.airraid.Cmd;
import com.telrelin.airraid.DisplayModels;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreadEvents {
    /**
     * Hand timeline in ticks of age: the terrain is taken at HAND_WARNING, and the lift eases over
     * the next 70 ticks, so it is complete at HAND_END (160 + 70 = 230).
     */
    public static final int HAND_WARNING = 160;
    public static final int HAND_END = 230, EYE_WARNING = 60;

    private static Hand hand;
    private static Eye eye;

    private DreadEvents() {}

    /**
     * Snapshot taken when the terrain is taken, so each player can be moved relative to where they
     * stood and have their own gravity flag restored afterwards.
     */
    private record Passenger(UUID id, Vec3 position, boolean noGravity) {}

    private static final class Hand {
        final ServerLevel level; final BlockPos min; final Vec3 center, portal, forward;
        /**
         * A random suffix per run lets onEntityLoad tell this run's displays from ones left by
         * earlier runs.
         */
        final float yaw; final String tag = "chaos_hand_" + UUID.randomUUID().toString().replace("-", "");
        final List<Passenger> passengers = new ArrayList<>(); final Set<ChunkPos> chunks = new HashSet<>();
        int age; DreadRealms.Island island;

        Hand(ServerLevel level, ServerPlayer p) {
            this.level = level;
            // Snaps to the chunk grid and then steps one chunk back, so the region spans two
            // chunks per axis. For example, x = 37 gives floorDiv 2, then 32 - 16 = 16, covering x
            // 16..47, with the base 4 blocks below the player's feet.
            min = new BlockPos(Math.floorDiv(p.blockPosition().getX(), 16) * 16 - 16,
                    (int) Math.floor(p.getY()) - 4,
                    Math.floorDiv(p.blockPosition().getZ(), 16) * 16 - 16);
            // Horizontal middle of the 32-square, at the top of its 4-block-high layer.
            center = Vec3.atLowerCornerOf(min).add(16.0, 4.0, 16.0);
            // Unit horizontal facing vector from the yaw (yaw 0 gives +Z). The model yaw is turned
            // 180 degrees so it faces back along this vector.
            forward = new Vec3(-Math.sin(Math.toRadians(p.getYRot())), 0.0,
                    Math.cos(Math.toRadians(p.getYRot())));
            yaw = p.getYRot() + 180.0F;
            portal = center.add(forward.scale(19.0)).add(0.0, 10.0, 0.0);
        }
    }

    private static final class Eye {
        final ServerLevel level; final Vec3 center; final String tag =
                "chaos_eye_" + UUID.randomUUID().toString().replace("-", "");
        final Map<UUID, Vec3> watched = new HashMap<>(); final ChunkPos chunk; int age;

        Eye(ServerLevel level, ServerPlayer p) {
            this.level = level;
            Vec3 forward = new Vec3(-Math.sin(Math.toRadians(p.getYRot())), 0.0,
                    Math.cos(Math.toRadians(p.getYRot())));
            // The eye floats 15 blocks ahead of the target and 7 up. Watched players are every
            // eligible player within 40 blocks, and their positions are sampled again at tick 40.
            center = p.position().add(forward.scale(15.0)).add(0.0, 7.0, 0.0);
            chunk = ChunkPos.containing(BlockPos.containing(center));
            for (ServerPlayer target : level.players()) {
                if (eligible(target) && target.position().distanceTo(p.position()) < 40.0) {
                    watched.put(target.getUUID(), target.position());
                }
            }
        }
    }

    private static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !DreadRealms.isRealm(p.level());
    }

    public static boolean handActive() { return hand != null; }
    public static boolean eyeActive() { return eye != null; }

    /**
     * Returns false when an event is already running, the level is not the overworld or the target
     * is trapped. Throws instead when the void dimension is absent, so no partial event is
     * created.
     */
    public static boolean startHand(ServerLevel level, ServerPlayer target) {
        if (hand != null || !level.dimension().equals(Level.OVERWORLD) || DreadRealms.trapped(target)) return false;
        if (level.getServer().getLevel(DreadRealms.VOID) == null) throw new IllegalStateException(
                "Missing Stolen Void dimension. Restart the updated game.");
        hand = new Hand(level, target);
        // Five points 10 blocks apart along the facing line, each with a 3-by-3 grid of chunk
        // offsets, give up to 45 positions. The set removes duplicates, so only the square and the
        // hand's path forward are covered.
        for (int along = 0; along <= 40; along += 10) {
            Vec3 point = hand.center.add(hand.forward.scale(along));
            for (int dx = -16; dx <= 16; dx += 16) for (int dz = -16; dz <= 16; dz += 16)
                hand.chunks.add(ChunkPos.containing(BlockPos.containing(point.x + dx, point.y, point.z + dz)));
        }
        for (ChunkPos chunk : hand.chunks) {
            // Holds each chunk with a radius-0 ticket and loads it at once, so the terrain exists
            // when it is taken at HAND_WARNING. cleanupHand removes the same tickets.
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 0);
            level.getChunk(chunk.x(), chunk.z());
        }
        DreadModels.spawnHand(level, hand.tag, hand.portal.add(hand.forward.scale(15.0)), hand.yaw);
        // Four thin red strips, 32 long, sit 16 blocks from the center on each side and outline
        // the square players must leave.
        List<DisplayModels.Part> edge = List.of(
                new DisplayModels.Part("minecraft:red_stained_glass", 0, 0.1F, -16, 32, 0.12F, 0.18F, 0),
                new DisplayModels.Part("minecraft:red_stained_glass", 0, 0.1F, 16, 32, 0.12F, 0.18F, 0),
                new DisplayModels.Part("minecraft:red_stained_glass", -16, 0.1F, 0, 0.18F, 0.12F, 32, 0),
                new DisplayModels.Part("minecraft:red_stained_glass", 16, 0.1F, 0, 0.18F, 0.12F, 32, 0));
        DisplayModels.summon(level, edge, hand.center.x, hand.center.y, hand.center.z, 0, 1, hand.tag + "_edge", true);
        FxNet.send(level, "dreadrift", hand.portal.x, hand.portal.y, hand.portal.z, 160.0,
                "240,20," + (-hand.forward.x) + "," + (-hand.forward.z));
        for (ServerPlayer p : FxNet.nearby(level, hand.center.x, hand.center.y, hand.center.z, 64.0)) {
            DreadRealms.announce(p, "THE VOID HAND", "Get outside the red square. The ground is being stolen.");
        }
        DreadRealms.sound(level, hand.center, "minecraft:entity.warden.sonic_charge", 0.7F, 0.5F);
        return true;
    }

    public static boolean startEye(ServerLevel level, ServerPlayer target) {
        if (eye != null || !level.dimension().equals(Level.OVERWORLD) || DreadRealms.trapped(target)) return false;
        if (level.getServer().getLevel(DreadRealms.EYE) == null) throw new IllegalStateException(
                "Missing Watcher Void dimension. Restart the updated game.");
        eye = new Eye(level, target);
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, eye.chunk, 0);
        level.getChunk(eye.chunk.x(), eye.chunk.z());
        DreadModels.spawnEye(level, eye.tag, eye.center, target.getYRot());
        for (UUID id : eye.watched.keySet()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) DreadRealms.announce(p, "THE EYE IS OPENING", "Get ready. When it watches, do not move.");
        }
        DreadRealms.sound(level, eye.center, "minecraft:entity.warden.heartbeat", 0.7F, 0.7F);
        return true;
    }

    /**
     * A squared distance above 0.0144 means the player moved more than 0.12 blocks. Turning the
     * view does not change the position, so it is never counted.
     */
    public static boolean moved(Vec3 before, Vec3 after) { return before.distanceToSqr(after) > 0.0144; }

    public static void tick(MinecraftServer server) {
        // Releases any player still tagged as held who is not a passenger of the current hand, for
        // example after the hand ended or the session reset. Gravity is restored to false because
        // the tag is only added to players who had gravity.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.entityTags().contains("chaos_hand_held")
                && (hand == null || hand.passengers.stream().noneMatch(passenger -> passenger.id.equals(p.getUUID())))) {
            p.setNoGravity(false); p.resetFallDistance(); p.entityTags().remove("chaos_hand_held");
        }
        DreadRealms.tick(server);
        if (hand != null) tickHand(server);
        if (eye != null) tickEye(server);
        if (server.getTickCount() % 20 == 0) schedule(server);
    }

    private static void tickHand(MinecraftServer server) {
        Hand h = hand;
        // If the server no longer holds this level object for the dimension, the event is dropped
        // without running cleanup.
        if (server.getLevel(h.level.dimension()) != h.level) { hand = null; return; }
        // Both curves ease from 0 to 1: reach over ticks 0..95, lift over 160..230. At t = 47.5,
        // reach = smooth(0.5) = 0.5.
        int t = ++h.age; double reach = smooth(t / 95.0), lift = smooth((t - HAND_WARNING) / 70.0);
        // At t = 0 the wrist is 15 blocks ahead of the portal, where the model was spawned. By t =
        // 95 it has moved to 5 blocks below the portal, and during the lift it rises 13 and moves
        // 20 forward along with the slab.
        Vec3 wrist = h.portal.add(0.0, -5.0 * reach + lift * 13.0, 0.0)
                .add(h.forward.scale(15.0 * (1.0 - reach) + lift * 20.0));
        // Posed every third tick. The last argument eases from 0 to 1 over ticks 115..170.
        if (t % 3 == 0) DreadModels.poseHand(h.level, h.tag, wrist, h.yaw, smooth((t - 115) / 55.0));
        if (t < HAND_WARNING && t % 20 == 0) for (ServerPlayer p : FxNet.nearby(h.level,
                h.center.x, h.center.y, h.center.z, 60.0)) {
            // Seconds left are rounded up by integer division. At t = 20 this gives (160 - 20 +
            // 19) / 20 = 7, and at t = 140 it gives 39 / 20 = 1.
            Cmd.run(h.level, "title %s actionbar {\"text\":\"GET OUTSIDE THE RED SQUARE: %ds\",\"color\":\"red\"}",
                    p.getUUID(), (HAND_WARNING - t + 19) / 20);
        }
        if (t == HAND_WARNING) {
            try {
            // Candidates are gathered before takeTerrain runs, while the block 0.1 below each
            // player's feet is still in place. A player counts only if that block lies inside the
            // region and is not air.
            List<Passenger> candidates = new ArrayList<>();
            for (ServerPlayer p : new ArrayList<>(h.level.players())) if (eligible(p)) {
                BlockPos feet = BlockPos.containing(p.getX(), p.getY() - 0.1, p.getZ());
                if (inside(h.min, feet) && !h.level.getBlockState(feet).isAir())
                    candidates.add(new Passenger(p.getUUID(), p.position(), p.isNoGravity()));
            }
            h.island = DreadRealms.takeTerrain(h.level, h.min);
            Set<BlockPos> taken = new HashSet<>();
            for (DreadRealms.TakenBlock block : h.island.blocks()) taken.add(block.pos());
            // Keeps only candidates whose supporting block really was taken, so players on blocks
            // that takeTerrain left behind are not lifted.
            for (Passenger p : candidates) if (taken.contains(BlockPos.containing(
                    p.position.x, p.position.y - 0.1, p.position.z))) h.passengers.add(p);
            List<DisplayModels.Part> tiles = new ArrayList<>();
            // Samples every fourth column, giving an 8-by-8 grid of tiles, each showing the
            // topmost taken block in that column. Offsets x - 14 run from -14 to 14, centering the
            // tiles on the square.
            for (int x = 0; x < 32; x += 4) for (int z = 0; z < 32; z += 4) {
                int sampleX = h.min.getX() + x, sampleZ = h.min.getZ() + z;
                Optional<DreadRealms.TakenBlock> selected = h.island.blocks().stream()
                        .filter(b -> b.pos().getX() == sampleX && b.pos().getZ() == sampleZ)
                        .max(Comparator.comparingInt(b -> b.pos().getY()));
                if (selected.isPresent()) {
                    DreadRealms.TakenBlock b = selected.get();
                    tiles.add(new DisplayModels.Part(BuiltInRegistries.BLOCK.getKey(b.state().getBlock()).toString(),
                            x - 14, b.pos().getY() - h.min.getY() - 3.5F, z - 14, 3.95F, 1.8F, 3.95F, 0));
                }
            }
            DisplayModels.summon(h.level, tiles, h.center.x, h.center.y - 1.0, h.center.z,
                    0, 1, h.tag + "_slab", false);
            DreadRealms.sound(h.level, h.center, "minecraft:block.deepslate.break", 0.9F, 0.5F);
            FxNet.shake(h.level, h.center.x, h.center.y, h.center.z, 60.0, 0.25);
            } catch (RuntimeException failure) {
                TelreLin.LOGGER.error("Void Hand cancelled; source terrain preserved", failure);
                for (ServerPlayer p : FxNet.nearby(h.level, h.center.x, h.center.y, h.center.z, 64.0)) {
                    DreadRealms.announce(p, "THE HAND RETREATED", "No ground was stolen. Check the game log.");
                }
                cleanupHand(h); hand = null; return;
            }
        }
        if (t > HAND_WARNING) {
            // Moves the slab by this tick's change in lift, so the running total equals lift times
            // 20 forward and 13 up, the same offset applied to the wrist and to the passengers.
            double previous = smooth((t - 1 - HAND_WARNING) / 70.0);
            DisplayModels.move(h.level, h.tag + "_slab", h.forward.x * (lift - previous) * 20.0,
                    (lift - previous) * 13.0, h.forward.z * (lift - previous) * 20.0);
            for (Passenger passenger : h.passengers) {
                ServerPlayer p = server.getPlayerList().getPlayer(passenger.id);
                if (p != null && p.isAlive() && p.level() == h.level) {
                    // Tags only players who had gravity, matching the release in tick, which
                    // restores gravity to false.
                    if (!passenger.noGravity) p.entityTags().add("chaos_hand_held");
                    // Clearing velocity and fall distance each tick, then teleporting to the
                    // snapshot position plus the slab offset, keeps passengers fixed on the moving
                    // slab without fall damage.
                    p.setNoGravity(true); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance();
                    Vec3 at = passenger.position.add(0.0, lift * 13.0, 0.0)
                            .add(h.forward.scale(lift * 20.0));
                    p.teleportTo(at.x, at.y, at.z);
                }
            }
        }
        if (t >= HAND_END) {
            // Restores each passenger's gravity flag and sends them into the hand realm with their
            // original position. Passengers who left, died or changed level get only the cleanup.
            for (Passenger passenger : h.passengers) {
                ServerPlayer p = server.getPlayerList().getPlayer(passenger.id);
                if (p != null && p.isAlive() && p.level() == h.level && h.island != null) {
                    p.entityTags().remove("chaos_hand_held");
                    p.setNoGravity(passenger.noGravity);
                    DreadRealms.enterHand(p, h.island, h.level, passenger.position);
                }
            }
            cleanupHand(h); hand = null;
        }
    }

    /**
     * Half-open box 32 wide, 4 high and 32 deep starting at min, matching the area the red edge
     * outlines.
     */
    private static boolean inside(BlockPos min, BlockPos p) {
        return p.getX() >= min.getX() && p.getX() < min.getX() + 32
                && p.getZ() >= min.getZ() && p.getZ() < min.getZ() + 32
                && p.getY() >= min.getY() && p.getY() < min.getY() + 4;
    }

    private static void tickEye(MinecraftServer server) {
        Eye e = eye;
        if (server.getLevel(e.level.dimension()) != e.level) { eye = null; return; }
        int t = ++e.age;
        // Takes positions again at tick 40, so movement during the warning does not count. Players
        // who left, changed level or became ineligible stop being watched.
        if (t == 40) for (UUID id : new ArrayList<>(e.watched.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && p.level() == e.level && eligible(p)) {
                e.watched.put(id, p.position());
                DreadRealms.announce(p, "DO NOT MOVE", "Hold still for 3 seconds. Looking around is safe.");
            } else e.watched.remove(id);
        }
        // Watches during ticks 41..100. The loop iterates over a copy because entries are removed
        // inside it.
        if (t > 40 && t <= 100) for (Map.Entry<UUID, Vec3> entry : new ArrayList<>(e.watched.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null || p.level() != e.level || !eligible(p)) { e.watched.remove(entry.getKey()); continue; }
            if (moved(entry.getValue(), p.position())) {
                // Creative players get only a notice and are never taken. Either way they stop
                // being watched, so each player is judged once.
                if (!p.isCreative()) DreadRealms.enterEye(p);
                else DreadRealms.announce(p, "IT SAW YOU MOVE", "Creative preview: you would be taken.");
                e.watched.remove(entry.getKey());
            } else if (t % 20 == 0) Cmd.run(e.level,
                    "title %s actionbar {\"text\":\"HOLD STILL: %d\",\"color\":\"red\"}",
                    p.getUUID(), (101 - t + 19) / 20);
        }
        // Players still watched at tick 110 held still through the whole window and are told they
        // passed.
        if (t >= 110) {
            for (UUID id : e.watched.keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null && p.level() == e.level && p.isAlive()) DreadRealms.announce(p, "THE EYE LOOKED AWAY", "You held still.");
            }
            cleanupEye(e); eye = null;
        }
    }

    private static void schedule(MinecraftServer server) {
        ServerLevel level = server.overworld();
        DreadSettings settings = DreadSettings.get(level);
        // Day numbers start at 1. Events start only between time-of-day 1000 and 12000.
        long clock = level.getOverworldClockTime(), day = clock / 24000L + 1L,
                tod = Math.floorMod(clock, 24000L);
        if (!settings.enabled || tod < 1000L || tod > 12000L || hand != null || eye != null) return;
        List<ServerPlayer> targets = level.players().stream().filter(p -> eligible(p) && !p.isCreative()).toList();
        if (targets.isEmpty()) return;
        ServerPlayer target = targets.get(level.getRandom().nextInt(targets.size()));
        // The eye is checked first, on every twentieth day from day 20. On a day that fits both,
        // such as day 60, the hand is tried only once lastEyeDay already equals that day. The
        // settings are recorded only when a start succeeds.
        if (day >= 20 && day % 20 == 0 && settings.lastEyeDay != day) {
            if (startEye(level, target)) settings.scheduled(true, day);
        } else if (day >= 3 && day % 3 == 0 && settings.lastHandDay != day) {
            if (startHand(level, target)) settings.scheduled(false, day);
        }
    }

    /**
     * Smoothstep on the clamped input. For example, 0.25 gives 0.0625 times 2.5 = 0.15625, and 0.5
     * gives 0.5.
     */
    private static double smooth(double x) {
        x = Math.clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Removes the hand model, the edge and the slab displays, and the chunk tickets. Players are
     * left untouched, so callers restore passengers first.
     */
    private static void cleanupHand(Hand h) {
        DreadModels.remove(h.level, h.tag);
        DisplayModels.remove(h.level, h.tag + "_edge");
        DisplayModels.remove(h.level, h.tag + "_slab");
        for (ChunkPos chunk : h.chunks) h.level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0);
    }

    private static void cleanupEye(Eye e) {
        DreadModels.remove(e.level, e.tag);
        e.level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, e.chunk, 0);
    }

    /**
     * Releases passengers. Once the terrain has been taken, live passengers still in the level are
     * sent into the realm as if the event had finished. Any player still trapped in a realm is
     * then made to escape.
     */
    public static void stop(MinecraftServer server) {
        if (hand != null) {
            for (Passenger passenger : hand.passengers) {
                ServerPlayer p = server.getPlayerList().getPlayer(passenger.id);
                if (p != null) {
                    p.entityTags().remove("chaos_hand_held"); p.setNoGravity(passenger.noGravity); p.resetFallDistance();
                    if (hand.island != null && p.isAlive() && p.level() == hand.level)
                        DreadRealms.enterHand(p, hand.island, hand.level, passenger.position);
                }
            }
            cleanupHand(hand); hand = null;
        }
        if (eye != null) { cleanupEye(eye); eye = null; }
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers()))
            if (DreadRealms.trapped(p)) DreadRealms.escape(p);
    }

    /**
     * Unlike stop, this only restores tags and gravity flags, without sending anyone into a realm,
     * then clears both events and the realm session.
     */
    public static void resetSession() {
        if (hand != null) for (Passenger passenger : hand.passengers) {
            ServerPlayer p = hand.level.getServer().getPlayerList().getPlayer(passenger.id);
            if (p != null) { p.entityTags().remove("chaos_hand_held"); p.setNoGravity(passenger.noGravity); }
        }
        if (hand != null) cleanupHand(hand);
        if (eye != null) cleanupEye(eye);
        hand = null; eye = null; DreadRealms.resetSession();
    }

    public static void onEntityLoad(Entity entity) {
        if (!(entity instanceof Display)) return;
        // Only the first tag with a known prefix decides. startsWith on the run tag also keeps the
        // _edge and _slab displays of the current run.
        for (String tag : entity.entityTags()) {
            if (tag.startsWith("chaos_hand_")) {
                if (hand == null || !tag.startsWith(hand.tag)) entity.discard();
                return;
            }
            if (tag.startsWith("chaos_eye_")) {
                if (eye == null || !tag.startsWith(eye.tag)) entity.discard();
                return;
            }
            if (tag.startsWith("chaos_dread_prison_")) {
                if (!DreadRealms.ownsPart(tag)) entity.discard();
                return;
            }
        }
    }
}
