package com.telrelin.alien;

import com.telrelin.airraid.Cmd;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Blocks torn loose by a black hole, shown as block_display entities (no items are dropped).
 * Each flies toward the core with a tangential swirl, damped and speed-capped, while spinning,
 * without collision. Every 4 ticks it hurts living entities it passes through the "flying_block"
 * damage type. Removed when it reaches the core or at age 500.
 */
public final class BlockSucker {

    /**
     * Caps the number of tracked displays; blocks ripped past this limit still vanish.
     */
    public static final int MAX_FLYING = 70;

    private BlockSucker() {}

    /** One flying chunk, server side. */
    private static final class Fly {
        final ServerLevel level;
        final UUID id;
        Vec3 pos;
        Vec3 vel;
        final Vec3 center;
        final double coreR;
        /**
         * spinX is flipped when pitch reaches ±89, so its sign changes during flight.
         */
        float spinY, spinX; // rotation added each tick, in degrees
        int age = 0;

        Fly(ServerLevel level, UUID id, Vec3 pos, Vec3 center, double coreR, RandomSource r) {
            this.level = level;
            this.id = id;
            this.pos = pos;
            this.center = center;
            this.coreR = coreR;
            // Initial kick is mostly upward, 0.25 to 0.5 per tick, with a small horizontal jitter
            // of ±0.1.
            vel = new Vec3((r.nextDouble() - 0.5) * 0.2, 0.25 + r.nextDouble() * 0.25,
                    (r.nextDouble() - 0.5) * 0.2);
            spinY = (float) (r.nextDouble() * 30 - 15);
            spinX = (float) (r.nextDouble() * 30 - 15);
        }
    }

    private static final java.util.List<Fly> FLYING = new java.util.ArrayList<>();

    public static int flying() { return FLYING.size(); }

    private static String uuidNbt(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        // Splits the UUID into four signed ints, high word first, which is the int-array form the
        // summon command expects.
        return String.format("[I;%d,%d,%d,%d]", (int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
    }

    /**
     * Tears one block out: only in loaded chunks, skipping air, fluids, unbreakable or very hard
     * blocks and block entities. Once MAX_FLYING blocks are airborne the block is still removed,
     * just not shown. Returns whether the block was removed.
     */
    public static boolean rip(ServerLevel level, BlockPos pos, Vec3 center, double coreR) {
        if (!level.isLoaded(pos)) return false;
        BlockState st = level.getBlockState(pos);
        if (st.isAir() || !st.getFluidState().isEmpty()) return false;
        float hard = st.getDestroySpeed(level, pos);
        // A negative destroy speed marks unbreakable blocks; above 60 counts as too hard.
        if (hard < 0 || hard > 60) return false; // bedrock/barrier/etc skip
        if (level.getBlockEntity(pos) != null) return false; // no chests/tanks/etc ripped apart
        // Flags 2|16|32: send to clients, skip neighbour shape updates, and do not drop items.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18 | 32); // notify clients, no neighbour shape updates, no drops
        if (FLYING.size() >= MAX_FLYING) return true; // count the block as ripped, just not shown
        RandomSource r = level.getRandom();
        UUID id = UUID.randomUUID();
        String name = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString();
        Vec3 p = Vec3.atCenterOf(pos);
        Cmd.run(level, "summon minecraft:block_display %.3f %.3f %.3f {UUID:%s,Tags:[\"chaos_part\",\"chaos_fly\"],"
                + "teleport_duration:2,view_range:3f,block_state:{Name:\"%s\"},"
                + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],"
                + "translation:[-0.5f,-0.5f,-0.5f],scale:[1f,1f,1f]}}",
                p.x, p.y, p.z, uuidNbt(id), name);
        FLYING.add(new Fly(level, id, p, center, coreR, r));
        return true;
    }

    private static int sweep = 0;

    /**
     * Every 200th call, if nothing is tracked, kills any block_display still carrying the tag in
     * every level, catching leftovers the tracker no longer knows about.
     */
    public static void sweep(net.minecraft.server.MinecraftServer server) {
        // The counter advances on every call, even while blocks are airborne.
        if (++sweep % 200 != 0) return;
        if (!FLYING.isEmpty()) return; // normal operation kills them in tick()
        for (ServerLevel level : server.getAllLevels()) {
            Cmd.run(level, "kill @e[type=minecraft:block_display,tag=chaos_fly]");
        }
    }

    public static void tick() {
        for (Iterator<Fly> it = FLYING.iterator(); it.hasNext(); ) {
            Fly f = it.next();
            f.age++;
            Entity e = f.level.getEntity(f.id);
            if (e == null) { // entity not found: stop tracking after a short grace period
                // Allows three ticks for the summoned entity to appear before the tracker gives up
                // on it.
                if (f.age > 3) it.remove();
                continue;
            }
            Vec3 d = f.center.subtract(f.pos);
            double dist = d.length();
            // Removal checks the position before this tick's move, so a block can overshoot the
            // core by one step before it is discarded.
            if (dist < f.coreR || f.age > 500) { // swallowed / dissolved
                e.discard();
                it.remove();
                continue;
            }
            Vec3 dir = d.scale(1.0 / dist);
            Vec3 tan = new Vec3(-dir.z, 0, dir.x); // orbit tangent: spins around the core
            // Example: at 2 blocks the pull is 0.035 + 2.2/8 = 0.31; at 50 blocks it is about
            // 0.074.
            double pull = 0.035 + 2.2 / (dist + 6.0); // pull grows as the block nears the core
            // The 0.94 damping drains old velocity, so the block spirals inward instead of
            // orbiting forever.
            f.vel = f.vel.scale(0.94).add(dir.scale(pull)).add(tan.scale(pull * 0.55));
            double sp = f.vel.length();
            if (sp > 2.4) f.vel = f.vel.scale(2.4 / sp); // speed cap
            f.pos = f.pos.add(f.vel);
            if (f.age % 4 == 0) {
                BlackHoleDamage.debris(f.level, f.pos);
            }
            // move the display; teleport_duration smooths the motion on the client
            e.setPos(f.pos.x, f.pos.y, f.pos.z);
            e.setYRot(e.getYRot() + f.spinY);
            // Pitch is clamped to ±89 so it never reaches the vertical.
            e.setXRot(Math.max(-89f, Math.min(89f, e.getXRot() + f.spinX * 0.3f)));
            if (Math.abs(e.getXRot()) >= 89f) f.spinX = -f.spinX; // bounce before it hits a flip
        }
    }

    /** Removes every flying block belonging to the black hole at center. */
    public static void dropAll(Vec3 center) {
        for (Iterator<Fly> it = FLYING.iterator(); it.hasNext(); ) {
            Fly f = it.next();
            // Matches by the center it was spawned with; any center within 1 block counts as the
            // same hole.
            if (f.center.distanceToSqr(center) < 1.0) {
                Entity e = f.level.getEntity(f.id);
                if (e != null) e.discard();
                it.remove();
            }
        }
    }

    /**
     * Drops tracking only; entities already in the world are left for sweep to remove.
     */
    public static void resetSession() { FLYING.clear(); sweep = 0; }
}
