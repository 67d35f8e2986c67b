/*
 * Covers the dread events, which move the player to the void or eye levels, and the sky realm's
 * spirits, boss and aurora, each run through the Game harness. Helpers read any level by key, list
 * live entities by tag prefix and name blocks by registry id. Because the client keeps only the
 * payloads of the latest tick, the fx helper ticks one at a time and gathers every effect payload
 * seen, which lets tests look for a kind that appeared at any point. Several tests step tick
 * counts from the event classes' own constants, so the checks follow those timings.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.telrelin.alien.Singularity;
import com.telrelin.dread.DreadEvents;
import com.telrelin.dread.DreadModels;
import com.telrelin.dread.DreadRealms;
import com.telrelin.sky.Aurelion;
import com.telrelin.sky.CrystalAurora;
import com.telrelin.sky.SkyMobs;
import com.telrelin.sky.SkyRealm;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** The Void Hand, the Watcher Eye, the sky realm, Cloud Spirits, Aurelion and the Crystal Aurora. */
class DreadAndSkyTest {

    private static ServerLevel level(Game g, ResourceKey<Level> key) {
        // Reads any loaded level by its key, whichever level the player is in.
        return g.game.server.getLevel(key);
    }

    private static List<Entity> tagStarting(ServerLevel level, String prefix) {
        // Skips removed entities, which can still be listed in the level.
        return level.getAllEntitiesList().stream()
                .filter(e -> !e.isRemoved() && e.entityTags().stream().anyMatch(t -> t.startsWith(prefix))).toList();
    }

    private static String block(ServerLevel level, int x, int y, int z) {
        // Returns the block's registry id, such as minecraft:gold_block, for readable assertions.
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    /** Ticks one at a time and returns the effect payloads the client received meanwhile. */
    private static List<FxPayload> fx(Game g, int ticks) {
        // lastDelivered holds only the latest tick's payloads, so ticking one at a time misses
        // none.
        List<FxPayload> got = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            g.ticks(1);
            Minecraft.getInstance().lastDelivered().forEach(p -> { if (p instanceof FxPayload f) got.add(f); });
        }
        return got;
    }

    @Test
    void handCarriesThePlayerOffAndEscapeBringsHimHome() {
        try (Game g = new Game()) {
            // The second command runs while the first Hand is active and is refused.
            g.run("chaos hand", "chaos hand");
            // The Hand's model parts plus 4 more entities carry its prefix.
            assertEquals(DreadModels.HAND_PARTS + 4, tagStarting(g.level(), "chaos_hand_").size());
            assertTrue(g.said("[chat] [error] The Hand is already active, or you are outside the Overworld."));
            g.ticks(DreadEvents.HAND_END);
            ServerLevel voidLevel = level(g, DreadRealms.VOID);
            // By HAND_END the player has been carried into the void level.
            assertEquals(voidLevel, g.player().level());
            assertFalse(DreadEvents.handActive());
            // He stands on grass, the ground taken from the overworld.
            assertTrue(voidLevel.getBlockState(g.player().blockPosition().below()).is(Blocks.GRASS_BLOCK));
            // The overworld block at 0, 63, 0 was taken, leaving air.
            assertTrue(g.game.server.overworld().getBlockState(new BlockPos(0, 63, 0)).isAir());
            assertTrue(tagStarting(g.game.server.overworld(), "chaos_hand_").isEmpty());
            g.run("chaos dread escape");
            assertEquals(g.game.server.overworld(), g.player().level());
            // Escape returns him to the overworld at x 0.5, his column at the start.
            assertEquals(0.5, g.player().getX());
            assertTrue(g.player().getY() > 64);
        }
    }

    @Test
    void handLandingBesideTheMarkerIsMovedAwayFromIt() {
        try (Game g = new Game()) {
            ServerLevel voidLevel = level(g, DreadRealms.VOID);
            BlockPos source = new BlockPos(-16, 60, -24), destination = new BlockPos(128, 76, 0);
            // He would land 2 blocks on the marker's -X side (its centre is 144.5 80.5 24.5).
            DreadRealms.enterHand(g.player(), new DreadRealms.Island(voidLevel, source, destination, List.of()),
                    g.level(), new Vec3(-1.5, 64.5, 0.5));
            g.ticks(5);
            assertEquals(voidLevel, g.player().level());
            // Moved to 139.5, 5 blocks from the marker centre.
            assertEquals(139.5, g.player().getX());
            assertTrue(g.player().isAlive());
        }
    }

    @Test
    void eyeTakesAPlayerWhoMovesAndStopBringsHimHome() {
        try (Game g = new Game()) {
            g.run("chaos eye");
            assertEquals(DreadModels.EYE_PARTS, tagStarting(g.level(), "chaos_eye_").size());
            // After 45 ticks a 1-block step counts as moving and the Eye takes him.
            g.ticks(45).run("tp @s ~ ~ ~1");
            ServerLevel eye = level(g, DreadRealms.EYE);
            assertEquals(eye, g.player().level());
            assertTrue(eye.getBlockState(g.player().blockPosition().below()).is(Blocks.BLACKSTONE));
            // One prison entity is built around the trapped player.
            assertEquals(1, tagStarting(eye, "chaos_dread_prison_").size());
            g.run("chaos dread stop");
            assertEquals(g.game.server.overworld(), g.player().level());
            // Stop clears both the Eye and the trap on the player.
            assertFalse(DreadEvents.eyeActive() || DreadRealms.trapped(g.player()));
            assertTrue(tagStarting(eye, "chaos_dread_prison_").isEmpty());
            assertTrue(tagStarting(g.level(), "chaos_eye_").isEmpty());
        }
    }

    @Test
    void dreadRulesStopStillnessAndCorruption() {
        try (Game g = new Game()) {
            // stop before the ground is taken: nothing stolen, nobody moved
            g.run("chaos hand").ticks(20).run("chaos dread stop").ticks(DreadEvents.HAND_END);
            assertFalse(DreadEvents.handActive());
            assertTrue(g.level().getBlockState(new BlockPos(0, 63, 0)).is(Blocks.GRASS_BLOCK));
            assertTrue(tagStarting(g.level(), "chaos_hand_").isEmpty());
            // a player who holds still is let go
            g.run("chaos eye").ticks(DreadEvents.EYE_WARNING + 60);
            assertTrue(g.said("THE EYE LOOKED AWAY"));
            assertEquals(g.game.server.overworld(), g.player().level());
            // no hand outside the overworld; a trapped player who stays is struck after 10 s
            g.run("chaos hand").ticks(DreadEvents.HAND_END).run("chaos hand").ticks(200);
            assertTrue(g.said("[chat] [error] The Hand is already active, or you are outside the Overworld."));
            assertEquals(level(g, DreadRealms.VOID), g.player().level());
            assertFalse(g.player().isAlive());
        }
    }

    @Test
    void skyTakesThePlayerToThePlazaAndTheGateHome() {
        try (Game g = new Game()) {
            g.run("chaos sky");
            ServerLevel realm = level(g, SkyRealm.REALM);
            assertEquals(realm, g.player().level());
            g.ticks(20);
            // built on the cloud floor (white wool up to y 99)
            assertEquals("minecraft:white_wool", block(realm, 0, 101, 0));
            // The plaza has gold at x 10 on the same floor.
            assertEquals("minecraft:gold_block", block(realm, 10, 101, 0));
            assertEquals(1, g.tagged(realm, "chaos_gate_home").size());
            // He arrives above y 102 within 6 blocks of the realm's centre column.
            assertTrue(g.player().getY() > 102 && Math.hypot(g.player().getX(), g.player().getZ()) < 6);
            // Standing on the gate sends him home within 4 ticks.
            g.run("tp @s 0.5 102 0.5").ticks(4);
            assertEquals(g.game.server.overworld(), g.player().level());
            // He lands 3 blocks along X from his start: 0.5 becomes 3.5.
            assertEquals(3.5, g.player().getX());
            // From another level, the gate takes him back to that level.
            g.run("execute in chaos_mod:singularity_void run tp @s 5.5 80 5.5", "chaos sky").ticks(100);
            g.run("tp @s 0.5 102 0.5").ticks(4);
            assertEquals(level(g, Singularity.VOID), g.player().level());
            assertEquals(8.5, g.player().getX());
        }
    }

    @Test
    void stormSpiritsSpawnOnTheCloudFloorAndTheTenthKillBringsAurelion() {
        try (Game g = new Game()) {
            // tick sprint fast-forwards 460 ticks so the first storm spirits have spawned.
            g.run("chaos sky", "tick sprint 460");
            ServerLevel realm = level(g, SkyRealm.REALM);
            List<Entity> spirits = realm.getAllEntitiesList().stream().filter(e -> SkyMobs.isSkyMob(e.getUUID())).toList();
            assertFalse(spirits.isEmpty());
            // Every spirit stands exactly at y 100 and is named Storm Spirit.
            assertTrue(spirits.stream().allMatch(e -> e.getY() == 100 && e.getCustomName().getString().equals("Storm Spirit")));
            // The outer loop waits 300 ticks between waves; the inner loop kills one husk per run
            // while live spirits remain.
            for (int kills = 0; kills < SkyMobs.SPIRITS_FOR_GOD; g.ticks(300))
                while (kills < SkyMobs.SPIRITS_FOR_GOD && realm.getAllEntitiesList().stream().anyMatch(e -> SkyMobs.isSkyMob(e.getUUID()) && e.isAlive())) {
                    g.run("damage @e[type=minecraft:husk,limit=1] 100 minecraft:player_attack by @s");
                    // Each kill prints its count once, except the tenth, which prints none and
                    // brings the boss.
                    assertEquals(++kills == SkyMobs.SPIRITS_FOR_GOD ? 0 : 1, g.printed("Storm Spirits defeated: " + kills + " / 10").size());
                }
            assertTrue(Aurelion.active());
            assertTrue(g.said("title {\"text\":\"AURELION\""));
        }
    }

    @Test
    void cloudSpiritGustsThePlayerAndCloudOffRemovesIt() {
        try (Game g = new Game()) {
            g.run("chaos cloudman");
            List<Entity> spirit = g.tagged(g.level(), "chaos_cloud_man");
            // The Cloud Man is two entities sharing the tag, only one of them a registered sky
            // mob.
            assertEquals(2, spirit.size());
            Entity driver = spirit.stream().filter(e -> SkyMobs.isSkyMob(e.getUUID())).findFirst().orElseThrow();
            // The driver is placed at z 6.5.
            assertEquals(6.5, driver.getZ());
            // Within 120 ticks a push payload reaches the client.
            assertTrue(fx(g, 120).stream().anyMatch(f -> f.kind().equals("push")));
            assertTrue(g.player().getHealth() < 20);
            g.run("chaos cloud off");
            assertTrue(g.tagged(g.level(), "chaos_cloud_man").isEmpty());
            // Turning clouds off also drops the driver from the sky mob registry.
            assertFalse(SkyMobs.isSkyMob(driver.getUUID()));
        }
    }

    @Test
    void aurelionCastsEveryMoveAndDropsLootWhenKilled() {
        try (Game g = new Game()) {
            // Creative keeps the player alive through every attack.
            g.player().setCreative(true);
            g.run("chaos god");
            Entity driver = g.tagged(g.level(), "chaos_god").get(0);
            assertEquals(1600, ((LivingEntity) driver).getHealth());
            assertTrue(tagStarting(g.level(), "chaos_god_").size() > 40);
            assertTrue(g.said("[command] bossbar add chaos_mod:aurelion"));
            // 900 of the 1600 health leaves 700, and the boss announces it is angry.
            g.run("damage " + driver.getUUID() + " 900 minecraft:player_attack by Player");
            assertTrue(g.said("AURELION IS ANGRY"));
            // FEAR, SPEAR, PLANETS and (angry only) HOLY LIGHT come in a random order
            boolean light = false;
            // Ticks up to 8000 in steps of 50 and stops once all four moves have shown; a pillar
            // payload marks HOLY LIGHT.
            for (int t = 0; t < 8000 && !(light && g.said("KNEEL") && g.said("_spear_") && g.said("DODGE THE PLANETS")); t += 50)
                light |= fx(g, 50).stream().anyMatch(f -> f.kind().equals("pillar"));
            assertTrue(light && g.said("KNEEL") && g.said("_spear_") && g.said("DODGE THE PLANETS"));
            g.run("kill " + driver.getUUID());
            assertFalse(Aurelion.active());
            assertTrue(g.said("\"VICTORY\""));
            // Killing the boss drops a golden helmet.
            assertTrue(g.level().getAllEntitiesList().stream().anyMatch(e -> e instanceof ItemEntity i
                    && i.getItem().getItem().id().equals("minecraft:golden_helmet")));
            assertTrue(tagStarting(g.level(), "chaos_god_").isEmpty());
        }
    }

    @Test
    void auroraSetsNightAndCrystalsKillInTheirCircles() {
        try (Game g = new Game()) {
            g.player().setCreative(true);
            g.run("chaos aurora");
            // The day time is set to 18000 of the 24000-tick day, give or take 2.
            assertEquals(18000, g.game.server.getDayTime() % 24000, 2);
            assertTrue(Minecraft.getInstance().lastDelivered().stream()
                    .anyMatch(p -> p instanceof FxPayload f && f.kind().equals("aurora")));
            List<FxPayload> crystal = List.of();
            while (crystal.isEmpty()) crystal = fx(g, 1).stream().filter(f -> f.kind().equals("lightcrystal")).toList();
            FxPayload c = crystal.get(0);
            // Locale.ROOT keeps the decimal point a dot, whatever the default locale.
            g.run(String.format(Locale.ROOT, "summon minecraft:villager %.2f %.2f %.2f {Tags:[\"victim\"]}", c.x(), c.y(), c.z()));
            Entity victim = g.tagged(g.level(), "victim").get(0);
            List<FxPayload> all = new ArrayList<>(crystal);
            // Waits the aurora's full length plus its fall time, so every crystal lands.
            all.addAll(fx(g, CrystalAurora.LENGTH + CrystalAurora.FALL));
            assertFalse(victim.isAlive());
            long fell = all.stream().filter(f -> f.kind().equals("lightcrystal")).count();
            // More than 50 crystals fell, but never more than the aurora's total.
            assertTrue(fell > 50 && fell <= CrystalAurora.CRYSTALS);
            assertFalse(CrystalAurora.active());
        }
    }
}
