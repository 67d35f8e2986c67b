/*
 * Uses the chaos items as the player would, with look, slot, use and useon lines, then checks the
 * printed results, world entities and stack counts. Hotbar slots come from the chaos items
 * command: 4 and 2 hold summon items, 9 the blaster, 10 the grenades and 11 the Sky Crystals.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.telrelin.sky.SkyRealm;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The summon items, the energy weapons and the Sky Gate, used as the player does in the launcher. */
class ItemsTest {

    @Test
    void summonItemStrikesTheLookPointAndIsUsedUp() {
        try (Game g = new Game()) {
            // Eyes 1.53 above the ground, looking 45 degrees down along +Z: the ground 1.53 blocks ahead.
            g.run("chaos items").run("look 0 45", "slot 4", "use");
            assertTrue(g.said("[chat] use: SUCCESS"));
            // With the leading [command] token, index 5 is the sound's x and index 7 its z.
            String[] sound = g.printed("playsound minecraft:block.beacon.activate hostile @a").get(0).split(" ");
            assertEquals(0.5, Double.parseDouble(sound[5]), 0.01);
            // The look point is 1.53 ahead of z 0.5, so z is 2.03.
            assertEquals(2.03, Double.parseDouble(sound[7]), 0.1);
            String me = g.player().getUUID().toString();
            assertTrue(g.said("title " + me + " actionbar {\"text\":\"ORBITAL STRIKE LOCKED IN."));
            assertTrue(g.said("playsound minecraft:item.totem.use player " + me));
            // The summon item is used up in survival.
            assertTrue(g.player().getInventory().getItem(4).isEmpty());
        }
    }

    @Test
    void summonItemIsRefusedDuringItsCooldownAndKeptInCreative() {
        try (Game g = new Game()) {
            g.run("chaos items");
            g.player().setCreative(true);
            // Two uses in a row, then a third after 100 ticks.
            g.run("slot 2", "use", "use").ticks(100).run("use");
            // The second use falls in the cooldown and fails; the third succeeds.
            assertEquals(List.of("[chat] use: SUCCESS", "[chat] use: FAIL", "[chat] use: SUCCESS"), g.printed("[chat] use: "));
            assertEquals(2, g.printed("actionbar {\"text\":\"A Zombie Warrior rises!\"").size());
            // Creative keeps the single item after both summons.
            assertEquals(1, g.player().getInventory().getItem(2).getCount());
        }
    }

    @Test
    void blasterHitsTheAimedEntityAfterTheBoltsTravel() {
        try (Game g = new Game()) {
            // The wither skeleton stands 20 blocks ahead along Z.
            g.run("chaos items", "/summon minecraft:wither_skeleton ~ ~ ~20");
            LivingEntity target = (LivingEntity) g.level().getAllEntitiesList().stream()
                    .filter(e -> e.getType() == EntityTypes.WITHER_SKELETON).findFirst().orElseThrow();
            g.run("look 0 0", "slot 9", "use");
            // The bolts have not arrived yet: full health.
            assertEquals(20, target.getHealth());
            g.ticks(2);
            // Two ticks later the hit has taken 9 health, 20 to 11.
            assertEquals(11, target.getHealth());
            // The blaster is not used up.
            assertEquals(1, g.player().getInventory().getItem(9).getCount());
        }
    }

    @Test
    void grenadeIsThrownExplodesWhereItLandsAndIsUsedUp() {
        try (Game g = new Game()) {
            // Pitch -20 throws the grenade upward.
            g.run("chaos items").run("look 0 -20", "slot 10", "use");
            Entity grenade = g.level().getAllEntitiesList().stream()
                    .filter(e -> e.getType().toShortString().equals("snowball")).findFirst().orElseThrow();
            // No explosion before the grenade has flown.
            assertFalse(g.said("[explosion]"));
            g.ticks(40);
            assertTrue(grenade.isRemoved());
            // Came down about 17 blocks ahead, well before its 120-tick fuse.
            assertTrue(g.out.stream().anyMatch(l -> l.matches("\\[explosion] 0\\.5 6[45]\\.\\d 1\\d\\.\\d power 3\\.4 MOB")));
            // One grenade of the eight was used.
            assertEquals(7, g.player().getInventory().getItem(10).getCount());
        }
    }

    @Test
    void nineCrystalsOpenTheSkyGateThatLeadsToTheCloudRealm() {
        try (Game g = new Game()) {
            // The second use on the same block fails, and y 64 holds no block.
            g.run("chaos items").run("slot 11", "useon 4 63 4", "useon 4 63 4", "useon 4 64 4");
            assertEquals(List.of("[chat] useon: SUCCESS", "[chat] useon: FAIL", "[chat] useon: no block at 4 64 4"),
                    g.printed("[chat] useon: "));
            BlockHitResult side = new BlockHitResult(new Vec3(5.5, 63.5, 5), Direction.NORTH, new BlockPos(5, 63, 5), false);
            // A hit on the side face of a cell is refused by the callback.
            assertEquals(InteractionResult.FAIL, UseBlockCallback.EVENT.invoker().interact(g.player(), g.level(), InteractionHand.MAIN_HAND, side));
            // Only the first placement took a crystal: 9 becomes 8.
            assertEquals(8, g.player().getInventory().getItem(11).getCount());

            // Fills the other eight cells of the 3 by 3 pad at y 63.
            for (int x = 4; x <= 6; x++)
                for (int z = 4; z <= 6; z++) if (x != 4 || z != 4) g.run("useon " + x + " 63 " + z);
            assertTrue(g.player().getInventory().getItem(11).isEmpty());
            // The counter after the eighth crystal; the ninth opens the gate.
            assertTrue(g.said("Sky Crystals: 8 / 9"));
            g.ticks(60);
            // 60 ticks later one gate entity stands on the pad.
            assertEquals(1, g.tagged(g.level(), "chaos_gate").size());
            assertTrue(g.said("THE SKY GATE IS OPEN"));
            // Stepping into the gate at y 64 over the pad's centre leads to the sky realm.
            g.run("tp @s 5.5 64 5.5").ticks(4);
            assertEquals(SkyRealm.REALM, g.player().level().dimension());
        }
    }
}
