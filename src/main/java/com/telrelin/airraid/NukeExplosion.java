package com.telrelin.airraid;

import com.telrelin.FlashPayload;
import com.telrelin.NukeFxPayload;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One nuke's detonation: block-breaking blasts, heat, client effects, and a blast
 * sound that reaches each player after a delay based on distance.
 */
public final class NukeExplosion {
    private static int nextId = 0;
    /** Blocks per tick that the blast sound travels. */
    private static final double SOUND_SPEED = 17.0;

    private final ServerLevel level;
    private final double x, y, z;
    private final String tag;

    /** Sounds waiting to play; delayedAt holds the age at which each entry runs. */
    private final List<Runnable[]> delayedSounds = new ArrayList<>();
    private final List<Integer> delayedAt = new ArrayList<>();

    /**
     * Starts at -1 so the first tick brings age to 0 and runs detonate exactly once.
     */
    private int age = -1;

    public NukeExplosion(ServerLevel level, double x, double groundY, double z) {
        this.level = level;
        this.x = x;
        this.y = groundY;
        this.z = z;
        this.tag = "chaos_nuke_fx_" + (nextId++);
    }

    /** Returns true once it's entirely finished. */
    public boolean tick() {
        age++;
        if (age == 0) detonate();
        for (NukeTimeline.Event event : NukeTimeline.eventsAt(age)) play(event);
        particles();

        // Play the delayed sounds whose time has come.
        for (int i = delayedAt.size() - 1; i >= 0; i--) {
            if (delayedAt.get(i) <= age) {
                for (Runnable r : delayedSounds.get(i)) r.run();
                delayedAt.remove(i);
                delayedSounds.remove(i);
            }
        }

        // Lives at least 600 ticks, then longer until the farthest player's sound has played; a
        // far sound's delay is at most about 24 ticks.
        if (age >= 600 && delayedAt.isEmpty()) {
            // Removes entities carrying this explosion's tag.
            Cmd.run(level, "kill @e[tag=%s]", tag);
            return true;
        }
        return false;
    }

    private void detonate() {
        // One primary crater, then a ring of lesser blasts around its rim.
        level.explode(null, x, y + 1, z, AirRaidConfig.NUKE_POWER, Level.ExplosionInteraction.TNT);
        RandomSource random = level.getRandom();
        // Ring blasts sit at 0.55 of the main power, 7.7 blocks from centre, each at 0.6 power,
        // 8.4.
        double crater = AirRaidConfig.NUKE_POWER * 0.55;
        for (int i = 0; i < AirRaidConfig.CRATER_RING_BLASTS; i++) {
            // Random jitter of up to 0.4 radians per blast keeps the ring uneven.
            double a = Math.PI * 2.0 * i / AirRaidConfig.CRATER_RING_BLASTS + random.nextDouble() * 0.4;
            level.explode(null, x + Math.cos(a) * crater, y + 1, z + Math.sin(a) * crater,
                    AirRaidConfig.NUKE_POWER * 0.6f, Level.ExplosionInteraction.TNT);
        }

        // The shockwave: no block damage, enormous reach.
        level.explode(null, x, y + 2, z, AirRaidConfig.SHOCKWAVE_POWER, Level.ExplosionInteraction.NONE);

        Vec3 at = new Vec3(x, y, z);

        // Destroy item drops around the blast site.
        FxNet.vaporizeDrops(level, x, y, z, 60.0);

        // Set living things within the heat radius on fire.
        double heat = AirRaidConfig.HEAT_RADIUS;
        // The box reaches 10 below and 40 above the ground; the sphere check below does the real
        // range test.
        AABB box = new AABB(x - heat, y - 10, z - heat, x + heat, y + 40, z + heat);
        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e.position().distanceTo(at) >= heat || e.isSpectator()) continue;
            e.igniteForSeconds(6 + random.nextInt(6));
        }

        // Client-side blast effects for every player within 1000 blocks.
        long seed = random.nextLong();
        for (ServerPlayer player : level.players()) {
            if (player.getEyePosition().distanceTo(at) < 1000) {
                ServerPlayNetworking.send(player, new NukeFxPayload(x, y, z, seed));
            }
        }

        // The flash reaches each player at once; the sound follows later,
        // delayed by distance.
        Vec3 centre = new Vec3(x, y + 6, z);
        for (ServerPlayer player : level.players()) {
            double d = player.getEyePosition().distanceTo(centre);
            if (d > AirRaidConfig.FLASH_RANGE) continue;
            // 200 blocks away gives 0.5; at the range edge it floors at 0.15.
            float strength = (float) Math.max(0.15, 1.0 - d / AirRaidConfig.FLASH_RANGE);
            ServerPlayNetworking.send(player, new FlashPayload(strength));

            // 340 blocks away gives a 20-tick delay.
            int delay = (int) Math.round(d / SOUND_SPEED);
            UUID pid = player.getUUID();
            // Louder up close, never below 1.
            float volume = (float) Math.max(1.0, 12.0 * (1.0 - d / AirRaidConfig.FLASH_RANGE));
            // The UUID goes into a selector so the sound still plays where the player is once it
            // is due.
            scheduleSound(delay, () -> Cmd.run(level,
                "execute as %s at @s run playsound chaos_mod:nuke_blast master @s ~ ~ ~ %.2f 1 1",
                pid, volume));
        }
    }

    /**
     * Plays one mushroom-cloud event at the ground point: each puff is a block display tagged with
     * this explosion's tag and its own, so the 600-tick kill clears whatever is left.
     */
    private void play(NukeTimeline.Event event) {
        String puffs = "@e[tag=" + tag + "_";
        switch (event) {
            case NukeTimeline.Spawn s -> Cmd.run(level, "summon minecraft:block_display %.2f %.2f %.2f {Tags:[\"chaos_part\",\"%s\",\"%s_%d\"],brightness:{sky:%d,block:%d},block_state:{Name:\"%s\"},transformation:%s}",
                    x, y, z, tag, tag, s.puff(), s.sky(), s.light(), s.block(), transformation(s.puff(), 0));
            case NukeTimeline.Move m -> Cmd.run(level, "data merge entity %s%d,limit=1] {start_interpolation:0,interpolation_duration:%d,transformation:%s}",
                    puffs, m.puff(), m.ticks(), transformation(m.puff(), m.key()));
            case NukeTimeline.SetBlock b -> Cmd.run(level, "data merge entity %s%d,limit=1] {block_state:{Name:\"%s\"}}", puffs, b.puff(), b.block());
            case NukeTimeline.SetLight l -> Cmd.run(level, "data merge entity %s%d,limit=1] {brightness:{sky:%d,block:%d}}", puffs, l.puff(), l.sky(), l.light());
            case NukeTimeline.Kill k -> Cmd.run(level, "kill %s%d]", puffs, k.puff());
        }
    }

    /** A puff's rotation with key k's translation and scale (s wide, sy tall). */
    private static String transformation(int puff, int k) {
        NukeTimeline.Puff p = NukeTimeline.puff(puff);
        NukeTimeline.Key key = p.keys()[k];
        return String.format(java.util.Locale.ROOT, "{left_rotation:[%.4ff,%.4ff,%.4ff,%.4ff],right_rotation:[0f,0f,0f,1f],translation:[%.2ff,%.2ff,%.2ff],scale:[%.2ff,%.2ff,%.2ff]}",
                p.rot()[0], p.rot()[1], p.rot()[2], p.rot()[3], key.x(), key.y(), key.z(), key.s(), key.sy(), key.s());
    }

    private void scheduleSound(int delay, Runnable r) {
        // Due ages are fixed now, during age 0, so the delay counts from detonation.
        delayedAt.add(age + delay);
        delayedSounds.add(new Runnable[]{r});
    }

    private void particles() {
        // The fireball punches up through the ground...
        if (age >= 1 && age <= 60) {
            // The radius grows from 4.2 at age 1 and caps at 14 from age 10 onwards.
            double r = Math.min(14.0, 3.0 + age * 1.2);
            if (age % 2 == 0) {
                Cmd.run(level, "particle minecraft:lava %.2f %.2f %.2f %.2f %.2f %.2f 0 8 force",
                        x, y + 5, z, r * 0.5, r * 0.3, r * 0.5);
            }
        }
        // ...and a shockwave rolls outward over the ground.
        if (age >= 2 && age <= 20) {
            // The ring widens from 12.4 to 70 blocks over 19 ticks, 40 commands each tick.
            double radius = 6.0 + age * 3.2;
            int points = 40;
            for (int i = 0; i < points; i++) {
                double a = Math.PI * 2.0 * i / points;
                Cmd.run(level, "particle minecraft:cloud %.2f %.2f %.2f 0.4 0.3 0.4 0.05 2 force",
                        x + Math.cos(a) * radius, y + 0.8, z + Math.sin(a) * radius);
            }
        }
    }
}
