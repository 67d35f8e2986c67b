/*
 * Opens a Game on a temporary world, then either changes the settings there or writes a saved-data
 * file by hand. A second Game on the same world shows what was loaded.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.server.permissions.PermissionLevel;

/** Cloud and dread settings are kept in the world's saved data across a restart. */
class SettingsPersistenceTest {

    @Test
    void settingsSurviveARestart() {
        Path world = Game.tempWorld();
        try (Game g = new Game(world, PermissionLevel.OWNERS)) {
            // The first Game only switches both settings off; the second one reads them back.
            g.run("chaos cloud off", "chaos dread off");
        }
        try (Game g = new Game(world, PermissionLevel.OWNERS)) {
            // Without an argument, chaos cloud and chaos dread report their current state. chaos
            // cloudman then fails because Cloud Men stayed off.
            g.run("chaos cloud", "chaos dread").run("chaos cloudman");
            assertTrue(g.said("[chat] Cloud Men are OFF"));
            assertTrue(g.said("[chat] Void Hand / Eye schedules: OFF."));
            assertTrue(g.said("[chat] [error] Cloud Men are disabled."));
        }
    }

    @Test
    void aMissingFieldTakesItsDefault() throws Exception {
        Path world = Game.tempWorld();
        Path file = world.resolve("data/chaos_mod/dread_events.json");
        Files.createDirectories(file.getParent());
        // The file names only next_island, so the schedules flag is absent and must come back as
        // ON.
        Files.writeString(file, "{\"next_island\": 7}");
        try (Game g = new Game(world, PermissionLevel.OWNERS)) {
            g.run("chaos dread");
            assertTrue(g.said("[chat] Void Hand / Eye schedules: ON."));
        }
    }
}
