/*
 * Runs each alien event on a fresh world through the Game harness, starting it with a chaos
 * command and advancing fixed tick counts, then checks overworld entities, blocks and the
 * launcher's printed lines. The helpers always read the overworld, so entities moved to the void
 * level drop out of their results. The tick counts are part of each check: an assertion placed
 * after a tick call expects that stage of the event to have happened by then. Trooper kills go
 * through the player's damage source, so the defeat counter and the cannon charge can be checked
 * from the printed text.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.telrelin.alien.Singularity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;

/** UFO, crash site, Galactic Cannon, orbital black hole and mega black hole, each run to its end. */
class AlienEventsTest {

    /** Entities with a tag that starts with the prefix (model ids count up over the whole run). */
    private static List<Entity> withTag(Game g, String prefix) {
        // Streams every overworld entity and keeps those with at least one tag beginning with the
        // prefix, so any suffix after the prefix does not matter.
        return overworld(g).getAllEntitiesList().stream()
                .filter(e -> e.entityTags().stream().anyMatch(t -> t.startsWith(prefix))).toList();
    }

    /** Alien trooper drivers (mobs) or bodies (mannequins). */
    private static List<Entity> troopers(Game g, boolean drivers) {
        // Parses as (e instanceof Mob) == drivers: true keeps the Mob drivers, false keeps every
        // other chaos_alien entity.
        return g.tagged(overworld(g), "chaos_alien").stream().filter(e -> e instanceof Mob == drivers).toList();
    }

    private static Entity first(Game g, Object type) {
        // Compares types by identity and throws NoSuchElementException when none exists, so a
        // summon that failed stops the test here.
        return overworld(g).getAllEntitiesList().stream().filter(e -> e.getType() == type).findFirst().orElseThrow();
    }

    private static boolean air(Game g, int x, int y, int z) {
        // Checks one block in the overworld only, whatever level the player is in.
        return overworld(g).getBlockState(new BlockPos(x, y, z)).isAir();
    }

    /** The player's home level: the black holes may carry the player off to the void. */
    private static ServerLevel overworld(Game g) {
        return g.game.server.overworld();
    }

    @Test
    void ufoBeamsDownTroopersThatShootThenStrikesAndLeaves() {
        try (Game g = new Game()) {
            g.run("gamemode creative", "chaos ufo").ticks(225); // shots and the strike leave the target standing
            List<Entity> ufo = withTag(g, "chaos_ufo_");
            // The ground surface is at y 64, so 64 + 40 = 104, with half a block of tolerance.
            assertEquals(104, ufo.get(0).getY(), 0.5, "hovers 40 m above the ground");
            List<Entity> drivers = troopers(g, true), bodies = troopers(g, false);
            assertEquals(3, drivers.size());
            assertEquals(3, bodies.size());
            // Every driver must have picked the player as its target.
            assertTrue(drivers.stream().allMatch(d -> ((Mob) d).getTarget() == g.player()));
            assertTrue(g.said("[client] FxPayload[kind=laser"));
            // Hits on a body go to its driver, so the player's kills are counted.
            for (Entity body : bodies) g.run("damage " + body.getUUID() + " 30 minecraft:player_attack by Player");
            // Three body hits credit three kills to the player toward the goal of 20, shown as
            // JSON chat text.
            assertTrue(g.said("{\"text\":\"Aliens defeated: 3 / 20\""));
            // One experience orb is summoned per trooper kill.
            assertEquals(3, g.printed("summon minecraft:experience_orb").size());
            assertTrue(drivers.stream().noneMatch(Entity::isAlive) && bodies.stream().noneMatch(Entity::isAlive));
            // A further 380 ticks, 605 in all, covers the target marker, the strike and the
            // departure.
            g.ticks(380);
            assertTrue(g.said("[client] FxPayload[kind=target"));
            assertTrue(g.said("power 9.0 TNT"), "the strike ends in its final blast");
            // The list was captured before departure, so isRemoved is read on the same entity
            // objects.
            assertTrue(ufo.stream().allMatch(Entity::isRemoved), "flown off and cleaned up");
        }
    }

    @Test
    void crashSiteDigsACraterAndDropsTheLootWhenItsGuardsDie() {
        try (Game g = new Game()) {
            g.run("chaos crash");
            Entity wreck = withTag(g, "chaos_crash_").get(0);
            // Floors the wreck position to a block column, the centre of the crater.
            int x = (int) Math.floor(wreck.getX()), z = (int) Math.floor(wreck.getZ());
            // The surface block is at y 63, so air at 63, 62 and 61 over a solid block at 60 means
            // 3 blocks were dug.
            assertTrue(air(g, x, 61, z) && !air(g, x, 60, z), "the crater is 3 deep at its centre");
            boolean fire = false;
            // Scans a 27 by 9 by 27 box around the wreck for at least one fire block.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - 13, 58, z - 13), new BlockPos(x + 13, 66, z + 13)))
                fire |= overworld(g).getBlockState(p).is(Blocks.FIRE);
            assertTrue(fire);
            int guards = troopers(g, true).size();
            // The guard count varies from run to run, so only the range 4 to 6 is checked.
            assertTrue(guards >= 4 && guards <= 6);
            // Killed by command and not by the player, so the clear message appears but the defeat
            // counter must not.
            g.run("kill @e[tag=chaos_alien,type=minecraft:wither_skeleton]");
            assertTrue(g.said("UFO wreck cleared!"));
            assertFalse(g.said("Aliens defeated"), "only a player's kills count");
            // The five loot items lie within 3 blocks of the wreck's bounding box.
            assertEquals(5, overworld(g).getEntitiesOfClass(ItemEntity.class, wreck.getBoundingBox().inflate(3)).size());
            g.ticks(600);
            // After 600 more ticks the wreck and every trooper body have been removed.
            assertTrue(wreck.isRemoved() && troopers(g, false).isEmpty());
        }
    }

    @Test
    void cannonLocksOnThenDigsShaftAndCraterAndSendsTheShockwave() {
        try (Game g = new Game()) {
            // The villager starts 200 blocks along X, so it is hit by the shockwave and not the
            // beam.
            g.run("summon minecraft:villager ~200 ~ ~", "chaos cannon");
            LivingEntity villager = (LivingEntity) first(g, EntityTypes.VILLAGER);
            assertTrue(g.said("[client] FxPayload[kind=cannon"));
            // 930 ticks cover the charge, the lock-on and the strike.
            g.ticks(930);
            assertTrue(g.said("GALACTIC CANNON LOCKED ON") && g.said("[client] FxPayload[kind=megabeam"));
            // Air at the bottom of the world and at x 20 but solid at x 30, all at y 0.
            assertTrue(air(g, 0, -64, 0) && air(g, 20, 0, 0) && !air(g, 30, 0, 0), "shaft to the bottom, 24 wide");
            assertTrue(air(g, 40, 55, 0) && !air(g, 40, 49, 0) && !air(g, 60, 60, 0), "crater bowl, 14 deep at 40");
            // The player stands at the aim point, inside the red circle.
            assertTrue(g.player().isDeadOrDying(), "the red circle is obliterated");
            // Below 6 health and pushed past x 201, at least one block out from where it was
            // summoned.
            assertTrue(villager.isAlive() && villager.getHealth() < 6 && villager.getX() > 201, "hurt and thrown");
        }
    }

    @Test
    void blackHoleCapturesItsPreyThenTheBeamDrillsAndBlowsUp() {
        // Not try-with-resources, because the captive is checked after close has ended the
        // session.
        Game g = new Game();
        Entity villager;
        try {
            // run returns the Game, so the lookup can read the level straight after the summon
            // tick.
            villager = first(g.run("summon minecraft:villager ~3 ~ ~20"), EntityTypes.VILLAGER);
            g.run("chaos blackhole").ticks(120);
            assertTrue(g.said("[client] FxPayload[kind=blackhole"));
            g.ticks(150);
            // After 270 ticks in all, the villager has been moved into the void dimension.
            assertEquals(Singularity.VOID, villager.level().dimension(), "captured into the void");
            // The home tag records the level the captive came from.
            assertTrue(villager.entityTags().stream().anyMatch(t -> t.startsWith("chaos_singularity_home|minecraft:overworld|")));
            assertTrue(air(g, 0, -64, 25) && air(g, 5, 0, 25) && !air(g, 7, 0, 25), "shaft down through the bedrock");
            // The final blast is logged with its exact centre and power.
            assertTrue(g.said("[explosion] 0.5 65.0 25.5 power 9.0 TNT"));
            // The flying blocks and the beam entities are gone once the event ends.
            assertTrue(withTag(g, "chaos_fly").isEmpty() && withTag(g, "chaos_beam_").isEmpty());
        } finally {
            g.close();
        }
        // The session's end sends the captive home from its snapshot.
        assertEquals(villager, overworld(g).getEntity(villager.getUUID()));
        // Capture flags are undone: not invulnerable, gravity back on.
        assertTrue(villager.isAlive() && !villager.isPermanentlyInvulnerable() && !villager.isNoGravity());
        // The home tag and any other tag are removed on return.
        assertTrue(villager.entityTags().isEmpty());
    }

    /** The hole's clock is the wall clock (60 s), so its collapse is seen in the launcher, not here. */
    @Test
    void megaHoleRipsTheGroundAndSwallowsWhatReachesItsCore() {
        // The zombie starts 90 blocks above the player and 90 along Z, where it is captured at
        // once.
        try (Game g = new Game()) {
            g.run("summon minecraft:zombie ~ ~90 ~90", "chaos megahole");
            // The void level holds only the captured zombie, so the first entity there is it.
            Entity zombie = g.game.server.getLevel(Singularity.VOID).getAllEntitiesList().get(0);
            assertTrue(g.said("MEGA BLACK HOLE") && g.said("[client] FxPayload[kind=megahole"));
            g.ticks(20);
            int ripped = 0;
            // Counts air blocks in a 25 by 6 by 25 box centred on x 0, z 90, where the hole rips
            // the ground.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-12, 58, 78), new BlockPos(12, 63, 102)))
                if (overworld(g).getBlockState(p).isAir()) ripped++;
            assertTrue(ripped > 20 && !withTag(g, "chaos_fly").isEmpty(), "blocks torn out and flying in");
            // A flying block is summoned with a short teleport_duration, its view range and the
            // block state it carries.
            assertTrue(g.said("\"chaos_fly\"],teleport_duration:2,view_range:3f,block_state:{Name:\"minecraft:"));
            // The zombie is still alive, tagged for its return home.
            assertTrue(zombie.isAlive() && zombie.entityTags().stream().anyMatch(t -> t.startsWith("chaos_singularity_home|")));
        }
    }

    @Test
    void twentiethTrooperKilledChargesTheCannonAndTheCountStartsOver() {
        try (Game g = new Game()) {
            // Six crashes give at least 24 guards, so the sublist of 21 below always exists.
            for (int i = 0; i < 6; i++) g.run("chaos crash"); // 4 to 6 guards each
            List<Entity> drivers = troopers(g, true);
            // runLine skips the tick of run, so all 21 hits land before the single tick that
            // follows.
            for (Entity d : drivers.subList(0, 21)) g.game.runLine("damage " + d.getUUID() + " 50 minecraft:player_attack by Player");
            g.ticks(1);
            // The 19th kill is announced in red, the last count before the cannon charges.
            assertTrue(g.said("\"text\":\"Aliens defeated: 19 / 20\",\"color\":\"red\""));
            assertTrue(g.said("Player has killed too many of us. Charging the GALACTIC CANNON."));
            // Two lines read 1 / 20: the first kill and the 21st, after the 20th reset the count.
            assertEquals(2, g.printed("\"text\":\"Aliens defeated: 1 / 20\"").size());
            assertTrue(g.said("[client] FxPayload[kind=cannon"));
        }
    }
}
