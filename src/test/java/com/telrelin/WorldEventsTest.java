/*
 * Runs each world event through its whole life in a Game. Each test starts the event by command,
 * ticks or teleports the player to reach its stages, and checks the printed commands, client
 * payloads and entities left behind. tickUntil, ofType and parts poll the level by condition, by
 * entity type and by tag prefix. Each test that checks a tag prefix (chaos_cop_, chaos_lord_,
 * chaos_b2_, chaos_nuke_) expects all such parts gone once the event ends.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.telrelin.core.ChaosLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Police, tornado, warden boss, air raid and the scheduled events, each run to its end. */
class WorldEventsTest {

    /** Ticks until the condition holds, at most max ticks; true when it held. */
    private static boolean tickUntil(Game g, int max, BooleanSupplier done) {
        // The condition is tested before each tick, so no tick runs if it already holds. It is
        // tested once more after the loop to give the result.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) g.ticks(1);
        return done.getAsBoolean();
    }

    private static List<Entity> ofType(Game g, Object type) {
        // Types are compared by identity, so the argument must be the EntityTypes constant itself.
        return g.level().getAllEntitiesList().stream().filter(e -> e.getType() == type).toList();
    }

    /** Entities with a tag that starts with the prefix (the event's parts). */
    private static List<Entity> parts(Game g, String prefix) {
        return g.level().getAllEntitiesList().stream()
                .filter(e -> e.entityTags().stream().anyMatch(t -> t.startsWith(prefix))).toList();
    }

    @Test
    void policeHuntAndShootThenGiveUpWithoutBackup() {
        try (Game g = new Game()) {
            g.run("chaos police");
            List<Entity> drivers = ofType(g, EntityTypes.WITHER_SKELETON);
            assertEquals(3, drivers.size());
            assertEquals(3, ofType(g, EntityTypes.MANNEQUIN).size());
            assertEquals(3, g.printed("playsound chaos_mod:police_siren").size());
            assertTrue(g.said("You're under arrest!"));
            // Polls up to 400 ticks for the player's health to fall below 20.
            assertTrue(tickUntil(g, 400, () -> g.player().getHealth() < 20), "an officer's shot lands");
            assertTrue(drivers.stream().allMatch(d -> ((Mob) d).getTarget() == g.player()));
            // The suspect outruns them: every officer gives up, and none calls for backup.
            g.run("tp @s 300 64 0").ticks(21);
            assertEquals(3, g.printed("{\"text\":\"We lost the suspect...\",\"color\":\"white\"}]").size());
            assertFalse(g.said("OFFICER DOWN"));
            assertTrue(parts(g, "chaos_cop_").isEmpty());
        }
    }

    @Test
    void tornadoBreaksLiftsHurtsAndEnds() {
        try (Game g = new Game()) {
            g.run("chaos tornado");
            LivingEntity core = (LivingEntity) ofType(g, EntityTypes.BREEZE).get(0);
            // The tornado's core is a breeze starting at 120 health.
            assertEquals(120, core.getHealth());
            g.ticks(60);
            assertTrue(g.said("bossbar add chaos_mod:tornado_"));
            BlockPos at = core.blockPosition();
            // A player in a cave far below the funnel is not hurt.
            for (int i = 0; i < 20; i++)
                g.run(String.format(Locale.ROOT, "tp @s %.1f 20 %.1f", core.getX(), core.getZ()));
            // After twenty teleports to y 20 under the core, the player is still at full health.
            assertEquals(20, g.player().getHealth());
            // A villager next to the core is swept up; the player standing there is hurt.
            String xz = String.format(Locale.ROOT, "%.1f 64 %.1f", core.getX(), core.getZ());
            g.run("summon minecraft:villager " + xz);
            LivingEntity villager = (LivingEntity) ofType(g, EntityTypes.VILLAGER).get(0);
            // Lifted means above y 66, two blocks over the ground at 64, within 20 ticks.
            assertTrue(tickUntil(g, 20, () -> villager.getY() > 66), "the villager is lifted");
            // Teleports the player into the funnel up to 20 times, stopping once any damage is
            // taken.
            for (int i = 0; i < 20 && g.player().getHealth() == 20; i++)
                g.run(String.format(Locale.ROOT, "tp @s %.1f 64 %.1f", core.getX(), core.getZ()));
            assertTrue(g.player().getHealth() < 20, "the player in the funnel is hurt");
            int broken = 0;
            // Counts air at y 63, the layer under a player standing at 64, in a 17 by 17 square
            // around the core's earlier block.
            for (int dx = -8; dx <= 8; dx++)
                for (int dz = -8; dz <= 8; dz++)
                    if (g.level().getBlockState(new BlockPos(at.getX() + dx, 63, at.getZ() + dz)).isAir()) broken++;
            assertTrue(broken > 0, "grass broken under the funnel");
            // tick sprint runs 3600 ticks at once. By then the core has been killed by UUID and
            // its boss bar removed.
            g.run("tick sprint 3600");
            assertTrue(g.said("kill " + core.getUUID()));
            assertTrue(g.said("bossbar remove chaos_mod:tornado_"));
            assertTrue(core.isRemoved());
        }
    }

    @Test
    void wardenBecomesTheBossUsesItsAbilitiesAndFalls() {
        try (Game g = new Game()) {
            // Creative mode keeps the player from dying to the boss while the test waits.
            g.player().setCreative(true);
            g.run("chaos warden").ticks(1);
            Mob warden = (Mob) ofType(g, EntityTypes.WARDEN).get(0);
            String id = warden.getUUID().toString();
            // The health of 1024 comes from the max_health attribute command issued after the
            // summon.
            assertTrue(g.said("summon minecraft:warden") && g.said("attribute " + id + " minecraft:max_health base set 1024"));
            assertEquals(1024, warden.getHealth());
            assertTrue(g.said("bossbar add chaos_mod:warden_"));
            assertFalse(parts(g, "chaos_lord_").isEmpty());
            // Either ability title counts, within 200 ticks.
            assertTrue(tickUntil(g, 200, () -> g.said("{\"text\":\"RAM\"") || g.said("{\"text\":\"UNDERWORLD ")), "an ability is cast");
            assertEquals(g.player(), warden.getTarget());
            // Killing the warden by UUID ends the fight: the bar is removed, the fall is announced
            // and the chaos_lord_ parts are gone.
            g.run("kill " + id);
            assertTrue(g.said("bossbar remove chaos_mod:warden_") && g.said("The Warden has fallen"));
            assertTrue(parts(g, "chaos_lord_").isEmpty());
        }
    }

    @Test
    void airRaidBomberDropsNukesThatExplodeAndClearUp() {
        try (Game g = new Game()) {
            g.run("chaos airraid");
            assertFalse(parts(g, "chaos_b2_").isEmpty());
            g.run("tick sprint 1000");
            // Nukes are the explosion lines ending in power 22.0 NONE, and three bombs give three
            // of them.
            long nukes = g.printed("[explosion]").stream().filter(l -> l.endsWith("power 22.0 NONE")).count();
            assertEquals(3, nukes);
            // The two TNT powers together come to 3 × (1 + 6) = 21 explosions, 7 per bomb.
            assertEquals(3 * (1 + 6), g.printed("power 14.0 TNT").size() + g.printed("power 8.4 TNT").size());
            // Each nuke sends one NukeFxPayload and one FlashPayload to the client and plays one
            // blast sound.
            assertEquals(3, Minecraft.getInstance().payloadsReceived(NukeFxPayload.TYPE.id()));
            assertEquals(3, Minecraft.getInstance().payloadsReceived(FlashPayload.TYPE.id()));
            assertEquals(3, g.printed("playsound chaos_mod:nuke_blast master @s").size());
            assertTrue(parts(g, "chaos_b2_").isEmpty() && parts(g, "chaos_nuke_").isEmpty());
        }
    }

    @Test
    void scheduledEventsFollowTheClockAndTheChaosLevel() {
        try (Game g = new Game()) {
            // The Hand comes on every 3rd day only while the dread schedules are on, the Eye on
            // every 20th day, the aurora on every 5th night.
            g.run("chaos dread off", "time set 49000").ticks(40);
            assertFalse(g.said("THE VOID HAND"));
            g.run("chaos dread on").ticks(40);
            assertTrue(g.said("THE VOID HAND"));
            // 457000 is early in the 20th day, since 19 × 24000 = 456000.
            g.run("chaos dread stop", "time set 457000").ticks(40);
            assertTrue(g.said("THE EYE IS OPENING"));
            // 109000 is tick 13000 of the fifth day, which is night, and the aurora comes even
            // with the dread schedules off.
            g.run("chaos dread off", "time set 109000").ticks(40);
            assertTrue(g.said("THE CRYSTAL AURORA"));
            // Chaos level 3 brings UFO visits and crash sites near the player.
            g.run("chaos level 3");
            // Waits up to 40000 ticks for both a sighting and a crash message.
            assertTrue(tickUntil(g, 40000, () -> g.said("UFO SIGHTED") && g.said("A UFO CRASHED NEARBY")));
            // Back to automatic: level 1 on the first day, so no more UFOs; the level rises with the day.
            g.run("chaos level 0");
            // Sightings so far, kept to show that no more follow at the lower level.
            int ufos = g.printed("UFO SIGHTED").size();
            // Runs the server's tick counter up to 24040, 40 ticks past the first 24000.
            g.ticks(24040 - g.game.server.getTickCount());
            assertEquals(2, ChaosLevel.get(g.level()));
            assertTrue(g.said("title @a title {\"text\":\"Chaos Level 2\""));
            assertTrue(g.said("playsound chaos_mod:chaos_level_up"));
            assertEquals(ufos, g.printed("UFO SIGHTED").size());
            // Cloud men tagged chaos_cloud_man are in the level by now.
            assertFalse(g.tagged(g.level(), "chaos_cloud_man").isEmpty(), "sky spirits spawned");
        }
    }
}
