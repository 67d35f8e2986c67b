/*
 * Spawns a persistent zombie on the ground 8 blocks in front of a player and registers it as a
 * warrior by its UUID. Also finds the point a player is aiming at, or a point straight ahead when
 * nothing is hit.
 */
package com.telrelin.core;

import com.telrelin.airraid.Cmd;
import com.telrelin.zombie.ZombieWarriors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Summons {

    private Summons() {
    }

    public static void zombieWarrior(ServerLevel level, ServerPlayer player) {
        double yaw = Math.toRadians(player.getYRot());
        double x = player.getX() - Math.sin(yaw) * 8.0;
        // Minecraft yaw makes forward equal to (-sin, +cos). At yaw 0 this gives x unchanged and z
        // + 8.
        double z = player.getZ() + Math.cos(yaw) * 8.0;
        java.util.UUID u = java.util.UUID.randomUUID();
        long m = u.getMostSignificantBits();
        long l = u.getLeastSignificantBits();
        Cmd.run(level, "summon minecraft:zombie %.2f %d %.2f {UUID:[I;%d,%d,%d,%d],PersistenceRequired:1b}",
                x, FxNet.groundY(level, x, z), z, (int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
        ZombieWarriors.forceWarrior(level, u);
    }

    /* where the player is looking (blocks), or a point `fallback` blocks ahead */
    public static Vec3 lookTarget(ServerPlayer p, double range, double fallback) {
        // Picks with partial tick 0 and ignores fluids. On a miss, the fallback point stays at the
        // player's feet height.
        HitResult hit = p.pick(range, 0.0F, false);
        if (hit.getType() != HitResult.Type.MISS) return hit.getLocation();
        double yaw = Math.toRadians(p.getYRot());
        return new Vec3(p.getX() - Math.sin(yaw) * fallback, p.getY(), p.getZ() + Math.cos(yaw) * fallback);
    }
}
