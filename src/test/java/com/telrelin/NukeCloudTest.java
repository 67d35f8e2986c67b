/*
 * Drives one NukeExplosion by hand, tick by tick, and checks it against the commands the Game
 * prints and the tagged entities left in its level.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telrelin.airraid.NukeExplosion;

/** The mushroom cloud: nuke_timeline.json played at the blast with the blast's tag. */
class NukeCloudTest {

    @Test
    void timelinePlaysSpawnMoveAndKillForItsTag() {
        try (Game g = new Game()) {
            NukeExplosion nuke = new NukeExplosion(g.level(), 40, 64, 40);
            for (int age = 0; age <= 2; age++) nuke.tick();
            String spawn = g.printed("summon minecraft:block_display 40.00 64.00 40.00 {Tags:[\"chaos_part\",\"chaos_nuke_fx_").get(0);
            // The spawn line holds the part tag with a numeric suffix and a _0 part index. The
            // regex keeps only the shared prefix, so each later tag is that prefix plus a part
            // index.
            String tag = spawn.replaceAll(".*\"(chaos_nuke_fx_\\d+)_0\".*", "$1");
            assertEquals(1, g.tagged(g.level(), tag + "_0").size());
            assertTrue(spawn.contains("block_state:{Name:\"minecraft:orange_concrete\"}"));
            // This is the fourth tick, at age 3, because ages 0 to 2 already ran.
            nuke.tick();
            assertTrue(g.said("data merge entity @e[tag=" + tag + "_0,limit=1] {start_interpolation:0,interpolation_duration:37,"));
            for (int age = 4; age <= 480; age++) nuke.tick();
            assertTrue(g.said("kill @e[tag=" + tag + "_0]"));
            assertTrue(g.tagged(g.level(), tag + "_0").isEmpty());
            boolean done = false;
            // done keeps only the last tick's result, so the assertion checks that the tick at age
            // 600 reports the explosion finished.
            for (int age = 481; age <= 600; age++) done = nuke.tick();
            assertTrue(done);
            assertTrue(g.tagged(g.level(), tag).isEmpty());
            assertFalse(g.said("[command failed]"));
        }
    }
}
