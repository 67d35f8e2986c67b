/*
 * Runs commands and damage through a Game and checks how the mod responds in its printed command
 * log, chat, client payloads and level entities. It covers the zombie warrior's spawn and attacks,
 * what a player's hit on a villager or golem calls in, the UUID roll that turns natural zombies
 * into warriors, and a singularity death followed by respawn. Each test opens its own Game in
 * try-with-resources, so no state carries from one test to the next.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.telrelin.alien.Singularity;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The host's damage and load events as the mod reacts to them. */
class ReactionsTest {
    /**
     * The text form of the UUID set by {UUID:[I;1,2,3,4]}. The four ints become 00000001,
     * 0000-0002, 0000-0003 and 00000004 across the groups.
     */
    private static final String VILLAGER = "00000001-0000-0002-0000-000300000004";

    @Test
    void zombieCommandMakesAWarrior() {
        try (Game g = new Game()) {
            g.run("chaos zombie").ticks(1);
            LivingEntity zombie = (LivingEntity) g.level().getAllEntitiesList().stream()
                    .filter(e -> e.getCustomName() != null && e.getCustomName().getString().equals("Zombie Warrior"))
                    .findFirst().orElseThrow();
            assertEquals(80.0F, zombie.getHealth());
            assertTrue(g.said("attribute " + zombie.getUUID() + " minecraft:max_health base set 80"));
            assertEquals(8.0, zombie.position().distanceTo(g.player().position()), 0.01);
            // the player 8 blocks away: a line of fangs toward him
            g.ticks(100);
            // After 100 ticks the line of fangs is 16 summons long.
            assertEquals(16, g.printed("summon minecraft:evoker_fangs").size());
            assertTrue(g.said("summon minecraft:evoker_fangs 0.50 64 7.20 {Warmup:1}"));
            assertTrue(g.said("playsound chaos_mod:earth_crack"));
            // beside it: the slash
            g.run("tp @s ~ ~ ~5");
            // Moving 5 blocks along z brings the player beside the warrior, and the slash takes
            // the player's health from 20 to 8.
            assertEquals(8.0F, g.player().getHealth());
            assertTrue(g.said("[client] FxPayload[kind=slash"));
        }
    }

    @Test
    void playerHitOnAVillagerCallsTheBomber() {
        try (Game g = new Game()) {
            // The fixed UUID lets the damage command name the villager as its target. The 100
            // ticks give the bomber time to appear.
            g.run("summon minecraft:villager ~ ~ ~3 {UUID:[I;1,2,3,4]}",
                    "damage " + VILLAGER + " 1 minecraft:player_attack by Player").ticks(100);
            assertTrue(g.said("AIR RAID INCOMING"));
            // The bomber's parts carry tags starting with chaos_b2_.
            assertTrue(g.level().getAllEntitiesList().stream()
                    .anyMatch(e -> e.entityTags().stream().anyMatch(t -> t.startsWith("chaos_b2_"))));
        }
    }

    @Test
    void playerHitOnAGolemCallsThePolice() {
        try (Game g = new Game()) {
            // The golem's UUID ends in 5. No ticks are run, so the police announcement and
            // mannequins must appear while the damage command itself runs.
            g.run("summon minecraft:iron_golem ~ ~ ~5 {UUID:[I;1,2,3,5]}",
                    "damage 00000001-0000-0002-0000-000300000005 1 minecraft:player_attack by Player");
            assertTrue(g.said("!! POLICE !!"));
            assertEquals(3, g.printed("summon minecraft:mannequin").size());
        }
    }

    @Test
    void mobOrEnvironmentHitsCallNothing() {
        try (Game g = new Game()) {
            // The zombie is tagged so its UUID can be found and used as the attacker.
            g.run("summon minecraft:villager ~ ~ ~3 {UUID:[I;1,2,3,4]}", "summon minecraft:zombie ~ ~ ~6 {Tags:[\"z\"]}");
            String zombie = g.tagged(g.level(), "z").get(0).getUUID().toString();
            g.run("damage " + VILLAGER + " 1 minecraft:mob_attack by " + zombie, "damage " + VILLAGER + " 1 minecraft:generic");
            assertFalse(g.said("AIR RAID INCOMING"));
            // Both hits still land, 1 each, taking the villager from 20 to 18 health, yet neither
            // calls in the air raid.
            assertEquals(18.0F, ((LivingEntity) g.level().getEntity(UUID.fromString(VILLAGER))).getHealth());
        }
    }

    @Test
    void naturalZombieBecomesAWarriorOnlyWhenItsUuidRollPasses() {
        try (Game g = new Game()) {
            // The roll depends only on the zombie's UUID, so fixed UUIDs give a repeatable result.
            g.run("chaos level 5");
            // floorMod(hashCode, 100) is 0 for the first UUID (passes 50%) and 99 for the second.
            g.run("summon minecraft:zombie ~ ~ ~4 {UUID:[I;0,0,0,0]}", "summon minecraft:zombie ~ ~ ~6 {UUID:[I;0,0,0,99]}").ticks(1);
            // 80 is the warrior's health, as set by the zombie command; 20 is an ordinary
            // zombie's.
            assertEquals(80.0F, ((LivingEntity) g.level().getEntity(new UUID(0, 0))).getHealth());
            assertEquals(20.0F, ((LivingEntity) g.level().getEntity(new UUID(0, 99))).getHealth());
        }
    }

    @Test
    void playerWhoDiedInTheSingularityRespawnsVisibleAndIsTheNextEventsTarget() throws InterruptedException {
        try (Game g = new Game()) {
            // Respawning while alive is refused with a chat line, checked before the real death.
            g.run("respawn");
            assertTrue(g.said("[chat] respawn: only a dead player respawns"));
            ServerPlayer dead = g.player();
            g.run("chaos blackhole").ticks(70).run("tp @s 0.5 77 25.5");
            assertEquals(Singularity.VOID, dead.level().dimension());
            // the fall lasts Singularity.LENGTH + 3 steps of 50 ms of wall-clock time
            for (int i = 0; i < 2000 && dead.isAlive(); i++) {
                g.ticks(1);
                Thread.sleep(10);
            }
            assertTrue(g.said("[chat] Player died (chaos_mod:singularity)"));
            g.ticks(1);
            // The dead player stays invisible until respawn.
            assertTrue(dead.isInvisible());
            g.run("respawn");
            ServerPlayer p = g.player();
            // Respawn builds a new ServerPlayer with the same UUID, alive and visible, so
            // g.player() is read again rather than reusing dead.
            assertTrue(p != dead && p.isAlive() && !p.isInvisible() && p.getUUID().equals(dead.getUUID()));
            assertEquals(new Vec3(0.5, 64, 0.5), p.position());
            // The overworld and the player list each hold only the new player, so later events
            // cannot pick the dead object.
            assertEquals(List.of(p), g.game.server.overworld().players());
            assertEquals(List.of(p), g.game.server.getPlayerList().getPlayers());
            g.run("chaos aurora");
            FxPayload crystal = null;
            // Polls up to 200 ticks for the first lightcrystal payload the client received.
            for (int i = 0; i < 200 && crystal == null; i++) {
                g.ticks(1);
                crystal = Minecraft.getInstance().lastDelivered().stream().filter(f -> f instanceof FxPayload x
                        && x.kind().equals("lightcrystal")).map(FxPayload.class::cast).findFirst().orElse(null);
            }
            // The crystal must lie within 44 blocks horizontally of the respawn point at 0.5, 0.5,
            // so the aurora followed the respawned player.
            assertTrue(Math.hypot(crystal.x() - 0.5, crystal.z() - 0.5) <= 44);
        }
    }
}
