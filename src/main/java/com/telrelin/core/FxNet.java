/*
 * Server-side helpers for visual effects and targeting. Effect messages are built as payloads and
 * sent to the players within a straight-line radius, as found by nearby. Shake and flash scale
 * their strength down linearly with each player's distance. The target finders scan the level's
 * players for the closest eligible one. The other helpers discard fresh item drops, read ground
 * height, kill or damage entities, test block hardness and format numbers with a
 * locale-independent decimal point. No state is kept between calls.
 */
package com.telrelin.core;

import com.telrelin.FlashPayload;
import com.telrelin.FxPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FxNet {

    private FxNet() {
    }

    public static void send(ServerLevel level, String kind, double x, double y, double z, double range, String extra) {
        // One seed is drawn per call, so every nearby player gets the same seed for this effect,
        // whereas sendTo draws a fresh seed for each player.
        long seed = level.getRandom().nextLong();
        for (ServerPlayer p : nearby(level, x, y, z, range)) {
            ServerPlayNetworking.send(p, new FxPayload(kind, x, y, z, seed, extra));
        }
    }

    public static void sendTo(ServerPlayer p, String kind, double x, double y, double z, String extra) {
        ServerPlayNetworking.send(p, new FxPayload(kind, x, y, z, p.level().getRandom().nextLong(), extra));
    }

    public static void shake(ServerLevel level, double x, double y, double z, double range, double strength) {
        for (ServerPlayer p : nearby(level, x, y, z, range)) {
            // Linear falloff: with strength 2, range 10 and a player 5 blocks away, k = 2 * (1 -
            // 0.5) = 1.0. Players near the edge get almost nothing, and the 0.05 cutoff skips
            // them.
            double k = strength * (1.0 - p.position().distanceTo(new Vec3(x, y, z)) / range);
            if (k > 0.05) sendTo(p, "shake", x, y, z, f(k));
        }
    }

    public static void flash(ServerLevel level, double x, double y, double z, double range, double strength) {
        for (ServerPlayer p : nearby(level, x, y, z, range)) {
            double k = strength * (1.0 - p.position().distanceTo(new Vec3(x, y, z)) / range);
            if (k > 0.05) ServerPlayNetworking.send(p, new FlashPayload((float) k));
        }
    }

    public static void push(ServerPlayer p, Vec3 v) {
        // The effect is placed at the player's own position, and the vector travels in extra as
        // three comma-separated values with three decimals each.
        sendTo(p, "push", p.getX(), p.getY(), p.getZ(),
                String.format(Locale.ROOT, "%.3f,%.3f,%.3f", v.x, v.y, v.z));
    }

    public static List<ServerPlayer> nearby(ServerLevel level, double x, double y, double z, double range) {
        List<ServerPlayer> out = new ArrayList<>();
        Vec3 c = new Vec3(x, y, z);
        for (ServerPlayer p : level.players()) {
            // Full 3D distance, inclusive of the range itself.
            if (p.position().distanceTo(c) <= range) out.add(p);
        }
        return out;
    }

    /* eligible = alive, not spectator/creative */
    public static ServerPlayer nearestTarget(ServerLevel level, Vec3 from, double range) {
        ServerPlayer best = null;
        // Because bestD starts at range and the test is strict, a player exactly at range is never
        // chosen, unlike in nearby. The result is null when nobody qualifies.
        double bestD = range;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double d = p.position().distanceTo(from);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    public static ServerPlayer nearestAny(ServerLevel level, Vec3 from, double range) {
        // Survival-style targets win first, and only if none is in range does a second pass admit
        // creative players. Dead players and spectators are still skipped.
        ServerPlayer t = nearestTarget(level, from, range);
        if (t != null) return t;
        ServerPlayer best = null;
        double bestD = range;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            double d = p.position().distanceTo(from);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    public static void vaporizeDrops(ServerLevel level, double x, double y, double z, double r) {
        List<net.minecraft.world.entity.item.ItemEntity> drops = level.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(x - r, y - r, z - r, x + r, y + r, z + r),
                e -> e.tickCount < 3);
        for (net.minecraft.world.entity.item.ItemEntity it : drops) it.discard();
    }

    public static int groundY(ServerLevel level, double x, double z) {
        // Coordinates are floored to the block column, and the heightmap ignores leaves.
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
    }

    public static void obliterate(ServerLevel level, net.minecraft.world.entity.LivingEntity e) {
        // Creative and spectator players are exempt, and any other living entity is killed
        // outright.
        if (e instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())) return;
        e.kill(level);
    }

    public static void hurt(ServerLevel level, net.minecraft.world.entity.LivingEntity e, float amount) {
        e.hurtServer(level, level.damageSources().generic(), amount);
    }

    public static boolean breakable(ServerLevel level, BlockPos pos, float maxHardness) {
        BlockState st = level.getBlockState(pos);
        if (st.isAir()) return false;
        float h = st.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block and is rejected. Air never counts as
        // breakable.
        return h >= 0 && h <= maxHardness;
    }

    public static String f(double v) {
        // Two decimals with a dot separator whatever the server locale; shake sends its strength
        // in this form.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
