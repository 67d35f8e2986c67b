/*
 * Drives the /chaos settings subcommands through the registered command tree and checks both the
 * stored setting and the chat or command lines the launcher printed. Each test starts a fresh
 * world through Game; the last test starts two in a row to show that state from one session does
 * not leak into the next.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telrelin.core.ChaosLevel;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.ItemStack;

/** The /chaos settings commands, through the registered command tree. */
class ChaosCommandTest {

    @Test
    void levelIsForcedAndAnnounced() {
        try (Game g = new Game()) {
            g.run("chaos level 3");
            // The setting is read back from the player's level.
            assertEquals(3, ChaosLevel.get(g.level()));
            // The new level is broadcast to every player with tellraw.
            assertTrue(g.said("[command] tellraw @a {\"text\":\"Chaos Level set to 3\""));
            assertTrue(g.said("[chat] Started /chaos level 3"));
        }
    }

    @Test
    void levelOutOfRangeIsRefusedByTheArgument() {
        try (Game g = new Game()) {
            // 9 is above the argument's upper bound of 5, so parsing fails before the command
            // runs.
            g.run("chaos level 9");
            assertTrue(g.said("[chat] [error] Integer must not be more than 5, found 9"));
            assertFalse(g.said("Chaos Level set"));
        }
    }

    @Test
    void dreadAndCloudSettingsChange() {
        try (Game g = new Game()) {
            // Query, off, query, on: each query reports the state the command before it left.
            g.run("chaos dread", "chaos dread off", "chaos dread", "chaos dread on");
            assertTrue(g.said("[chat] Void Hand / Eye schedules: ON."));
            assertTrue(g.said("[chat] Void Hand / Eye schedules: OFF."));
            assertTrue(g.said("[chat] Void Hand and Eye schedules ON."));
            // Separate runs give each command its own tick, so the first cloudman sees clouds off
            // and the second sees them on.
            g.run("chaos cloud off", "chaos cloud").run("chaos cloudman").run("chaos cloud on").run("chaos cloudman");
            assertTrue(g.said("[chat] [error] Cloud Men are disabled. Use /chaos cloud on to enable them."));
            assertTrue(g.said("[chat] Cloud Men are OFF"));
            assertTrue(g.said("[chat] Started /chaos cloudman"));
        }
    }

    @Test
    void itemsFillTheInventory() {
        try (Game g = new Game()) {
            g.run("chaos items");
            var inv = g.player().getInventory();
            // The summon beacon sits in hotbar slot 3, identified by its item model path.
            assertEquals("ufo_beacon", inv.getItem(3).get(DataComponents.ITEM_MODEL).getPath());
            // Slots 10 and 11 hold the grenade and crystal stacks.
            ItemStack grenades = inv.getItem(10), crystals = inv.getItem(11);
            assertEquals(8, grenades.getCount());
            // Nine crystals, one for each cell of the Sky Gate.
            assertEquals(9, crystals.getCount());
            assertEquals("sky_crystal", crystals.get(DataComponents.ITEM_MODEL).getPath());
        }
    }

    @Test
    void nonOperatorIsRefused() {
        // Without operator rights the chaos branch is not in the player's command tree, so it
        // reads as unknown.
        try (Game g = new Game(Game.tempWorld(), PermissionLevel.ALL)) {
            g.run("chaos level 2");
            assertTrue(g.said("[chat] [error] Unknown or incomplete command"));
            // The level keeps its default of 1.
            assertEquals(1, ChaosLevel.get(g.level()));
        }
    }

    @Test
    void deferredActionIsDroppedWhenThePlayerLeft() {
        try (Game g = new Game()) {
            // runLine without a tick leaves the command deferred; the player then leaves before
            // the tick that would start it.
            g.game.runLine("chaos items");
            g.game.server.leave(g.player());
            g.ticks(1);
            assertFalse(g.said("Started /chaos items"));
        }
    }

    @Test
    void aRestartCarriesNoSessionStateOver() {
        try (Game g = new Game()) {
            g.run("chaos hand");
            assertTrue(g.said("[chat] Started /chaos hand"));
        }
        // A new Game on a fresh world: the startup kill of leftover chaos_part entities is
        // printed, and the Hand starts again, so no active flag survived the first session.
        try (Game g = new Game()) {
            assertTrue(g.said("[command] kill @e[tag=chaos_part]"));
            g.run("chaos hand");
            assertTrue(g.said("[chat] Started /chaos hand"));
        }
    }
}
