/*
 * Checks that the classpath carries a file for each resource name the code uses. These are the
 * recipe ids printed on join, the item models given by the items command, every playsound id found
 * in the source text, and fixed skin and texture names. Sound ids are matched against the keys of
 * sounds.json; all others go through exists.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.component.DataComponents;

/** Every resource id the jobs name resolves to a file the mod jar carries. */
class ResourcesTest {

    private static void exists(String path) {
        // The leading slash makes the lookup start at the classpath root rather than at this
        // class's package. The path doubles as the failure message.
        assertNotNull(ResourcesTest.class.getResource("/" + path), path);
    }

    @Test
    void recipesAndItemModelsOfTheJoinAndItemsJobs() {
        try (Game g = new Game()) {
            List<String> recipes = g.printed("recipe give");
            assertEquals(9, recipes.size());
            // Each printed line contains chaos_mod:<id>, and adding 10, the length of chaos_mod:,
            // skips to the id.
            recipes.forEach(l -> exists("data/chaos_mod/recipe/" + l.substring(l.indexOf("chaos_mod:") + 10) + ".json"));
            g.run("chaos items");
            // The test expects each of the first 12 slots to hold an item with an item model. An
            // empty component would fail with a NullPointerException.
            for (int slot = 0; slot < 12; slot++) {
                String model = g.player().getInventory().getItem(slot).get(DataComponents.ITEM_MODEL).getPath();
                exists("assets/chaos_mod/items/" + model + ".json");
                exists("assets/chaos_mod/models/item/" + model + ".json");
            }
        }
    }

    @Test
    void soundsSkinsAndTexturesTheCodeNames() throws Exception {
        JsonObject sounds;
        try (var in = ResourcesTest.class.getResourceAsStream("/assets/chaos_mod/sounds.json")) {
            sounds = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Pattern sound = Pattern.compile("playsound chaos_mod:([a-z_0-9]+)");
        // The path is relative, so the walk starts from the working directory, which must be the
        // project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // Every playsound chaos_mod:<name> in any source file must be a key of
                // sounds.json. The name is the failure message.
                Matcher m = sound.matcher(Files.readString(f));
                while (m.find()) assertTrue(sounds.has(m.group(1)), m.group(1));
            }
        }
        for (String skin : List.of("alien", "police_officer", "storm_spirit", "cloud_man"))
            exists("assets/chaos_mod/textures/entity/" + skin + ".png");
        for (String t : List.of("space", "earth", "earth_close", "cannon3d", "glow", "tunnel", "singularity"))
            exists("assets/chaos_mod/textures/gui/cutscene/" + t + ".png");
        exists("assets/chaos_mod/items/pistol.json");
        exists("assets/chaos_mod/items/ray_gun.json");
    }
}
