package com.telrelin.tornado;

import com.telrelin.airraid.Cmd;
import com.telrelin.alien.Singularity;
import com.telrelin.core.BossBar;
import com.telrelin.core.ChaosLevel;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a Breeze into a "Tornado" boss: an enlarged, glowing core with a boss bar that
 * orbits inside a roaming funnel which breaks blocks and flings mobs and items.
 * The tornado ends when the core dies, is captured by the singularity, or its lifetime runs out.
 */
public final class TornadoManager {

    private static int nextId = 1;
    private TornadoManager() {}

    private static final int CHARGE_TICKS = 60;
    private static final int LIFETIME = 3600;

    /** Breezes seen loading, as evolution candidates. */
    private static final List<Object[]> SEEN = new ArrayList<>();
    private static final Set<UUID> USED = new HashSet<>();

    private static final List<Tornado> ACTIVE = new ArrayList<>();
    private static final int MAX_ACTIVE = 2;

    /** Max health given to the breeze core. */
    private static final float CORE_HEALTH = 120f;

    static final class Tornado {
        final int id;
        final ServerLevel level;
        final UUID breeze;
        double x, y, z, heading;
        /**
         * Age starts negative, so the first CHARGE_TICKS ticks are the charge-up phase and age 0
         * marks the real start.
         */
        int age = -CHARGE_TICKS;
        BossBar bar;
        boolean beaten = false;

        Tornado(int id, ServerLevel level, UUID breeze, double x, double z) {
            this.id = id;
            this.level = level;
            this.breeze = breeze;
            this.x = x; this.z = z;
            this.y = FxNet.groundY(level, x, z);
            this.heading = level.getRandom().nextDouble() * Math.PI * 2;
        }
    }

    /** A Breeze just entered the world — remember it as an evolution candidate. */
    public static void onLoad(Entity e, ServerLevel level) {
        if (e.getType() != EntityTypes.BREEZE) return;
        SEEN.add(new Object[]{level, e.getUUID()});
    }

    /** Summons a Breeze 35 blocks from the player, with a random UUID we can track, and evolves it. */
    public static void spawnNear(ServerLevel level, ServerPlayer player) {
        RandomSource rnd = level.getRandom();
        double a = rnd.nextDouble() * Math.PI * 2, d = 35;
        double x = player.getX() + Math.cos(a) * d, z = player.getZ() + Math.sin(a) * d;
        UUID u = UUID.randomUUID();
        // The UUID is split into four signed 32-bit ints, high word first, to match the NBT
        // int-array form "[I;a,b,c,d]", so the summoned breeze carries exactly this UUID and can
        // be looked up right away.
        long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
        Cmd.run(level, "summon minecraft:breeze %.2f %d %.2f " +
            "{UUID:[I;%d,%d,%d,%d],PersistenceRequired:1b}",
            x, FxNet.groundY(level, x, z) + 1, z,
            (int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo);
        // This relies on the summon command having created the entity synchronously; if it did
        // not, getEntity returns null and evolve silently does nothing.
        evolve(level, u);
    }

    private static void evolve(ServerLevel level, UUID breeze) {
        Entity e = level.getEntity(breeze);
        // USED makes evolution happen at most once per breeze, even if it is both summoned here
        // and seen again by the load scan.
        if (e == null || USED.contains(breeze)) return;
        USED.add(breeze);
        Tornado t = new Tornado(nextId++, level, breeze, e.getX(), e.getZ());
        String u = breeze.toString();
        Cmd.run(level, "attribute %s minecraft:max_health base set %.0f", u, CORE_HEALTH);
        Cmd.run(level, "attribute %s minecraft:scale base set 2.2", u);
        Cmd.run(level, "effect give %s minecraft:glowing infinite 0 true", u);
        Cmd.run(level, "effect give %s minecraft:resistance infinite 0 true", u);
        Cmd.run(level, "data merge entity %s {CustomName:{\"text\":\"Tornado Core\",\"color\":\"aqua\"},PersistenceRequired:1b}", u);
        if (e instanceof LivingEntity le) le.setHealth(CORE_HEALTH);
        Cmd.run(level, "playsound minecraft:entity.breeze.charge hostile @a %.1f %.1f %.1f 5 0.5", t.x, t.y, t.z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..160] times 5 60 15", t.x, t.y, t.z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..160] subtitle {\"text\":\"Kill the Breeze inside it to stop it!\",\"color\":\"gray\"}", t.x, t.y, t.z);
        Cmd.run(level, "execute positioned %.1f %.1f %.1f run title @a[distance=..160] title {\"text\":\"F5 TORNADO\",\"color\":\"dark_gray\",\"bold\":true}", t.x, t.y, t.z);
        ACTIVE.add(t);
    }

    public static void tick(MinecraftServer server) {
        // evolution scan ~1/s
        if (server.getTickCount() % 20 == 0 && !SEEN.isEmpty()) {
            Iterator<Object[]> it = SEEN.iterator();
            while (it.hasNext()) {
                Object[] o = it.next();
                ServerLevel lv = (ServerLevel) o[0];
                UUID u = (UUID) o[1];
                Entity e = lv.getEntity(u);
                // Dead, unloaded or already-evolved candidates are dropped here, so SEEN only
                // shrinks during the scan.
                if (e == null || !e.isAlive() || USED.contains(u)) { it.remove(); continue; }
                int lvl = ChaosLevel.get(lv);
                // Chaos level 5 and up gives a 1-in-20 chance per scan, 3 to 4 gives 1-in-40, and
                // below 3 never evolves; candidates that fail stay for the next scan.
                int odds = lvl >= 5 ? 20 : lvl >= 3 ? 40 : 0;
                if (odds > 0 && ACTIVE.size() < MAX_ACTIVE && lv.getRandom().nextInt(odds) == 0) {
                    // A breeze only evolves while some target is within 64 blocks; otherwise it
                    // stays a candidate.
                    if (FxNet.nearestTarget(lv, e.position(), 64) != null) {
                        evolve(lv, u);
                        it.remove();
                    }
                }
            }
        }
        Iterator<Tornado> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Tornado t = it.next();
            if (!tickTornado(t)) {
                // The trailing ",0" tells clients to end the funnel effect for this id; ",1" in
                // tickTornado keeps it alive.
                FxNet.send(t.level, "tornado", t.x, t.y, t.z, 400, t.id + ",0");
                if (t.bar != null) t.bar.remove();
                it.remove();
            }
        }
    }

    private static boolean tickTornado(Tornado t) {
        t.age++;
        ServerLevel lv = t.level;
        Entity breeze = lv.getEntity(t.breeze);
        // Capture is checked before anything else, so a captured core ends the tornado even during
        // charging and without the victory title.
        if (Singularity.captured(t.breeze)) return false; // captured by the singularity: fade out
        boolean alive = breeze instanceof LivingEntity le && le.isAlive();
        if (t.age < 0) { // charging: clouds around the core
            if (!alive) return false;
            if (t.age % 5 == 0)
                Cmd.run(lv, "particle minecraft:cloud %.2f %.2f %.2f 3 2 3 0.15 30 force",
                    breeze.getX(), breeze.getY() + 1, breeze.getZ());
            if (t.age == -1) FxNet.send(lv, "ring", t.x, t.y, t.z, 300, "20,40,0.6,0.6,0.62");
            return true;
        }
        // The boss bar is created only at age 0, so the bar.update call below can rely on it being
        // non-null.
        if (t.age == 0) t.bar = new BossBar(lv, "tornado_" + t.id, "F5 Tornado", "white", (int) CORE_HEALTH, 160);
        if (!alive) { // core died: tornado defeated
            Cmd.run(lv, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] times 5 50 15", t.x, t.y, t.z);
            Cmd.run(lv, "execute positioned %.1f %.1f %.1f run title @a[distance=..200] title {\"text\":\"Tornado destroyed!\",\"color\":\"green\",\"bold\":true}", t.x, t.y, t.z);
            return false;
        }
        // When the lifetime runs out, the core is killed so that no plain breeze is left behind;
        // no victory title is shown.
        if (t.age > LIFETIME) { Cmd.run(lv, "kill %s", t.breeze); return false; }

        // ---- flight AI: turns toward the nearest target, with a random wobble ----
        ServerPlayer target = FxNet.nearestTarget(lv, new Vec3(t.x, t.y, t.z), 150);
        RandomSource rnd = lv.getRandom();
        if (target != null) {
            double want = Math.atan2(target.getZ() - t.z, target.getX() - t.x);
            // This wraps the angle difference into the range -π..π, so the tornado turns the short
            // way round.
            double diff = Math.atan2(Math.sin(want - t.heading), Math.cos(want - t.heading));
            t.heading += Math.max(-0.02, Math.min(0.02, diff));  // slow turns: you CAN get out of its way
        }
        t.heading += (rnd.nextDouble() - 0.5) * 0.03;
        double speed = target != null ? 0.15 : 0.08;
        t.x += Math.cos(t.heading) * speed;
        t.z += Math.sin(t.heading) * speed;
        int gy = FxNet.groundY(lv, t.x, t.z);
        // The funnel base eases 20% of the way toward ground height each tick, which smooths out
        // steps in terrain.
        t.y += (gy - t.y) * 0.2;
        double spin = t.age * 0.25;
        // the breeze core orbits inside the funnel; while the singularity holds it, the funnel follows the core
        boolean captured = Singularity.falling(breeze);
        // While the singularity pulls the core, the funnel is placed back from the core's
        // position, so the orbit offset below puts the core exactly where it already is.
        if (captured || Singularity.beingPulled(breeze)) {
            t.x = breeze.getX() - Math.cos(spin) * 1.5;
            t.y = breeze.getY() - 6;
            t.z = breeze.getZ() - Math.sin(spin) * 1.5;
        }
        Cmd.run(lv, "tp %s %.2f %.2f %.2f %.1f 0", t.breeze,
            t.x + Math.cos(spin) * 1.5, t.y + 6, t.z + Math.sin(spin) * 1.5, (float) Math.toDegrees(spin));
        // funnel cloud
        if (t.age % 4 == 0) FxNet.send(lv, "tornado", t.x, t.y, t.z, 400, t.id + ",1");
        if (t.age % 180 == 1)
            Cmd.run(lv, "playsound chaos_mod:tornado_roar hostile @a %.1f %.1f %.1f 8 1", t.x, t.y + 10, t.z);
        // boss bar tracks the core's real health
        if (t.age % 10 == 0 && breeze instanceof LivingEntity le)
            t.bar.update(t.x, t.y, t.z, le.getHealth());
        // While the core is falling into the singularity, the tornado neither breaks blocks nor
        // flings entities.
        if (!captured) {
            destroy(t, rnd);
            fling(t);
        }
        return true;
    }

    /** Breaks random breakable blocks around the funnel; below its base only softer ones. */
    private static void destroy(Tornado t, RandomSource rnd) {
        for (int i = 0; i < 16; i++) {
            // Taking sqrt of the random number spreads the hits evenly over the 6.5-block disc
            // instead of bunching them at the centre.
            double a = rnd.nextDouble() * Math.PI * 2, dist = Math.sqrt(rnd.nextDouble()) * 6.5;
            // dy ranges from -1 to 12, so only one layer below the base is ever hit.
            int dy = rnd.nextInt(14) - 1;
            BlockPos p = BlockPos.containing(t.x + Math.cos(a) * dist, t.y + dy, t.z + Math.sin(a) * dist);
            // The layer below the base uses a lower hardness cap of 0.7, so the funnel does not
            // dig down through hard ground.
            float cap = dy < 0 ? 0.7f : 2.6f;
            if (FxNet.breakable(t.level, p, cap) && rnd.nextInt(3) > 0)
                t.level.destroyBlock(p, false);
        }
    }

    /** Vortex physics: non-player mobs and items within 20 blocks get swirled around and lifted;
     *  those very close take damage. The breeze core itself is left alone. */
    private static void fling(Tornado t) {
        AABB box = new AABB(
            t.x - 20, t.y - 3, t.z - 20, t.x + 20, t.y + 45, t.z + 20);
        for (Entity e : t.level.getEntitiesOfClass(Entity.class, box, en -> en.isAlive()
                && !(en instanceof ServerPlayer) && !en.getUUID().equals(t.breeze)
                && (en instanceof LivingEntity || en instanceof ItemEntity))) {
            double dx = e.getX() - t.x, dz = e.getZ() - t.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The d < 0.01 cutoff avoids dividing by zero when normalising an entity that sits on
            // the axis.
            if (d > 20 || d < 0.01) continue;
            double s = 1 - d / 20;
            double nx = dx / d, nz = dz / d;
            // Lift applies only within 7 blocks and below 26 blocks of height, so lifted mobs stop
            // rising at that ceiling.
            double lift = (d < 7 && e.getY() - t.y < 26) ? 0.14 : 0.0;
            Vec3 v = e.getDeltaMovement().add(
                -nz * 0.25 * s - nx * 0.08 * s,
                lift,
                nx * 0.25 * s - nz * 0.08 * s);
            double len = v.length();
            // Speed is capped at 1.6 blocks per tick so the push cannot build up without limit.
            if (len > 1.6) v = v.scale(1.6 / len);
            e.setDeltaMovement(v);
            if (d < 4 && t.age % 10 == 0 && e instanceof LivingEntity le)
                FxNet.hurt(t.level, le, 3.0f);
        }
        // players inside the funnel take damage
        if (t.age % 10 == 0) {
            for (ServerPlayer p : t.level.players()) {
                double dx = p.getX() - t.x, dz = p.getZ() - t.z;
                // 16 is the squared radius, so this catches players within 4 blocks horizontally,
                // from 3 blocks below the base (as in fling) to less than 30 blocks above it.
                if (dx * dx + dz * dz < 16 && p.getY() - t.y > -3 && p.getY() - t.y < 30)
                    FxNet.hurt(t.level, p, 2.0f);
            }
        }
    }

    /**
     * Clearing ACTIVE does not remove boss bars or kill any cores.
     */
    public static void resetSession() {
        SEEN.clear();
        USED.clear();
        ACTIVE.clear();
    }
}
