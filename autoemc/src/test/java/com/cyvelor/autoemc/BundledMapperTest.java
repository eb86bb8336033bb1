package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A bundled conversion file that shadows the mod's own, with malformed entries around one good entry. */
class BundledMapperTest {
    /**
     * Each "bad" entry breaks one rule: no ingredients, an ingredient given as a bare string, a
     * zero count, and an output the pack does not register.
     */
    private static final String CONVERSIONS = """
            [
              {"group": "bad", "output": "modded:no_inputs", "count": 1},
              {"group": "bad", "output": "modded:junk_input", "ingredients": [{"type": "item", "id": "minecraft:cobblestone"}, "minecraft:coal"]},
              {"group": "bad", "output": "modded:zero_count", "ingredients": [{"type": "item", "id": "minecraft:cobblestone", "count": 1}, {"type": "item", "id": "minecraft:coal", "count": 0}]},
              {"group": "bad", "output": "modded:not_registered", "ingredients": [{"type": "item", "id": "minecraft:coal", "count": 1}]},
              {"group": "good", "output": "modded:alloy", "count": 2, "ingredients": [{"type": "item", "id": "minecraft:iron_ingot", "count": 1}, {"type": "tag", "id": "forge:ingots/tin", "count": 2}]}
            ]
            """;

    @TempDir
    Path game;
    @TempDir
    Path classPath;

    @Test
    void malformedEntriesAreSkippedWhileTheGoodEntryBecomesARecipe() throws Exception {
        // Same path and name as the mod's bundled file, so this copy on the test class path is
        // read in its place.
        Path file = classPath.resolve("assets/autoemc/mappings/projecte_integration_custom_conversions_all_versions.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, CONVERSIONS);
        String items = """
                "modded:no_inputs", "modded:junk_input", "modded:zero_count", "modded:alloy",
                {"id": "modded:tin_ingot", "tags": ["c:ingots/tin"]}
                """;
        // no pack recipes: the conversions are the only recipe edges; the default guard (50) keeps fallback off
        TestServer.run(game, classPath, TestServer.pack(items, "", "\"modded:tin_ingot\": 300"));

        Map<String, Long> emc = TestServer.customEmc(game);
        // (iron 256 + 2 x tin 300, the forge: tag read as c:) / 2 outputs = 856 / 2
        assertEquals(428, emc.get("modded:alloy"));
        // modded:not_registered is not among the pack's items, so it is not checked here.
        assertFalse(emc.containsKey("modded:no_inputs"), emc.toString());
        assertFalse(emc.containsKey("modded:junk_input"), emc.toString());
        assertFalse(emc.containsKey("modded:zero_count"), emc.toString());
        // only the good entry became a recipe (the other bundled file names items this pack does not have)
        assertEquals(1, JsonParser.parseString(TestServer.read(game, "config/autoemc/recipe_solve_state.json"))
                .getAsJsonObject().get("recipeCount").getAsInt());
    }
}
