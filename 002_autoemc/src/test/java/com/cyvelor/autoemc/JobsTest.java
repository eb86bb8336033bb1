package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PLAN.md's jobs, each run through the stand-in server with AutoEMC loaded. */
class JobsTest {
    @TempDir
    Path game;

    @Test
    void startWritesEverySettingAndBeginsTheDebugLog() throws Exception {
        TestServer.run(game, TestServer.examplePack());
        String toml = TestServer.read(game, "config/autoemc-common.toml");
        assertTrue(toml.contains("itemsPerTick = 500"), toml);
        assertTrue(toml.contains("ownershipSmallDifferenceRatio = 1.15"), toml);
        assertTrue(toml.contains("liveNbtResolverSeedValue = 1"), toml);
        assertTrue(TestServer.read(game, "config/autoemc/autoemc-debug.log").contains("AutoEMC dedicated debug log"));

        TestServer.run(game, TestServer.examplePack());
        assertTrue(Files.exists(game.resolve("config/autoemc/autoemc-debug.previous.log")));
    }

    @Test
    void automaticScanWritesRecipeAndFallbackValues() throws Exception {
        String output = TestServer.run(game, TestServer.examplePack());
        Map<String, Long> emc = TestServer.customEmc(game);
        // three iron ingots (256) and two sticks (two planks of a 32 EMC log make four sticks)
        assertEquals(3 * 256 + 2 * 4, emc.get("minecraft:iron_pickaxe"));
        // no recipe: rare base 512, unstackable x4
        assertEquals(2048, emc.get("modded:mystery_widget"));
        assertFalse(emc.containsKey("minecraft:iron_ingot"));
        assertTrue(TestServer.read(game, "config/autoemc/generated_entries.json").contains("\"minecraft:iron_pickaxe\": 776"));
        assertTrue(TestServer.read(game, "config/autoemc/recipe_solve_state.json").contains("\"completed\": true"));
        assertTrue(TestServer.read(game, "config/autoemc/known_items.json").contains("modded:mystery_widget"));
        assertTrue(output.contains("[Steve] [AutoEMC] DONE ✓ Complete — wrote or updated"), output);
        assertTrue(TestServer.read(game, "config/autoemc/autoemc-debug.log").contains("Step 2/6 complete"));
    }
}
