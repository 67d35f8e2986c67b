package com.telrelin.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side helpers for effects whose subject is the local player:
 * forces, camera shake and domains.
 */
public final class ClientEffects {
    private ClientEffects() {}

    /** A force applied to the player once per client tick. Return false to stop. */
    @FunctionalInterface
    public interface Force {
        /** @return true to keep running, false when the force has spent itself. */
        boolean apply(int tick, LocalPlayer player);
    }

    /**
     * The counter is a one-element array because record fields are final.
     */
    private record Active(Force force, int[] t) {}
    private record Domain(double x, double y, double z, double r, long endMs) {}

    private static final List<Active> FORCES = new ArrayList<>();
    private static final List<Domain> DOMAINS = new ArrayList<>();
    private static int shakeTicks = 0;
    private static float shakePower = 0f;

    // ===== Forces =====

    public static void addForce(Force f) {
        FORCES.add(new Active(f, new int[] {0}));
    }

    /** Adds an instantaneous velocity to the player, capped. */
    public static void addVelocity(LocalPlayer p, Vec3 add, double maxSpeed) {
        Vec3 v = p.getDeltaMovement().add(add);
        double len = v.length();
        // Rescales the total velocity, not only the part added, so the speed cap holds the
        // resulting speed.
        if (len > maxSpeed) v = v.scale(maxSpeed / len);
        p.setDeltaMovement(v);
        // Upward pushes clear the fall distance, so landing afterwards does no fall damage.
        if (add.y > 0) p.resetFallDistance();
    }

    /**
     * Pulls the player towards c with a swirl. Within liftR the pull also
     * lifts, fading out between liftR and 1.5 * liftR.
     */
    public static void blackHolePull(LocalPlayer p, Vec3 c, double pull, double liftR, double maxSpeed) {
        if (WormholeScene.playing()) return; // no pull while the wormhole scene plays

        // The offset is taken from one block above the player's feet, roughly the body centre.
        Vec3 d = c.subtract(p.position().add(0, 1, 0));
        double dist = d.length();
        // Below 0.5 blocks there is no pull, which also keeps the division from blowing up.
        if (dist < 0.5) return;
        Vec3 dir = d.scale(1.0 / dist);

        // An inward drag plus a sideways swirl at 0.35 of its strength.
        Vec3 add = dir.scale(pull).add(new Vec3(-dir.z, 0, dir.x).scale(pull * 0.35));

        // 1 within liftR, falling to 0 at 1.5 * liftR along a smoothstep.
        double k = Math.max(0, Math.min(1, (dist - liftR) / (liftR * 0.5 + 0.01)));
        double lift = 1 - k * k * (3 - 2 * k);
        if (lift > 0) {
            add = add.add(0, 0.085 * lift, 0);
            // An extra kick to get the player off the ground.
            if (p.onGround()) add = add.add(0, 0.4 * lift, 0);
        }

        addVelocity(p, add, maxSpeed);
    }

    public static void push(double vx, double vy, double vz) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) addVelocity(p, new Vec3(vx, vy, vz), 3.0);
    }

    // ===== Shake =====

    /** Strength 0..1, decaying. */
    public static void shake(float strength) {
        // A new shake never shortens or weakens one already running. Example: strength 1 gives 55
        // ticks at 3 degrees.
        shakeTicks = Math.max(shakeTicks, (int) (15 + 40 * strength));
        shakePower = Math.max(shakePower, 0.4f + 2.6f * strength); // degrees
    }

    // ===== Eye domain =====

    public static void addDomain(double x, double y, double z, double r, int ticks) {
        // The end is converted to wall-clock time at 50 ms per tick, so a domain runs out even
        // while the game is paused.
        DOMAINS.add(new Domain(x, y, z, r, System.currentTimeMillis() + ticks * 50L));
    }

    /** 1 if the player is in a domain, 0 otherwise. */
    public static float domainTint() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return 0f;
        long now = System.currentTimeMillis();
        DOMAINS.removeIf(d -> d.endMs < now);
        for (Domain d : DOMAINS) {
            double dx = p.getX() - d.x, dy = p.getY() - d.y, dz = p.getZ() - d.z;
            // A squared-distance check against a sphere of radius r around the centre.
            if (dx * dx + dy * dy + dz * dz < d.r * d.r) return 1f;
        }
        return 0f;
    }

    // ===== Tick =====

    public static void tick(Minecraft client) {
        LocalPlayer p = client.player;
        // Nothing moves while the game is paused.
        if (client.isPaused()) return;

        // Runs before the null check, so Tornado.tick may receive a null player.
        Tornado.tick(p);

        // Without a player, all forces are dropped, not paused.
        if (p == null) { FORCES.clear(); return; }

        Iterator<Active> it = FORCES.iterator();
        while (it.hasNext()) {
            Active a = it.next();
            a.t()[0]++;
            if (!a.force().apply(a.t()[0], p)) it.remove();
        }

        if (shakeTicks > 0) {
            // The jitter fades linearly over the last 40 ticks.
            float pw = shakePower * Math.min(1f, shakeTicks / 40f);
            p.setYRot(p.getYRot() + (float) ((Math.random() - 0.5) * pw));
            // Pitch is clamped to the valid range of -90 to 90 degrees.
            p.setXRot(Math.max(-90, Math.min(90, p.getXRot() + (float) ((Math.random() - 0.5) * pw))));
            if (--shakeTicks == 0) shakePower = 0;
        }
    }

    public static void resetSession() {
        FORCES.clear();
        DOMAINS.clear();
        shakeTicks = 0;
        shakePower = 0;
    }
}
