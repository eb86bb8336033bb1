package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recipe solving, run through the server. The default recipe guard (50 recipes) keeps fallback off for this
 * small pack, so every value AutoEMC writes here comes from a recipe.
 */
class RecipeSolvingTest {
    /**
     * The gear recipe is listed before the rod recipe it needs, and the two dusts share one tag at
     * 10 and 40; the tests rely on both.
     */
    private static final String PACK = TestServer.pack("""
            "modded:gear", "modded:rod", "modded:mix", "modded:fine_blade",
            {"id": "modded:dull_dust", "tags": ["modded:dusts"]},
            {"id": "modded:bright_dust", "tags": ["modded:dusts"]},
            "modded:upgrade_kit", "modded:plain_blade"
            """, """
            {"type": "shaped", "result": "modded:gear", "ingredients": ["modded:rod", "modded:rod", "modded:rod", "modded:rod"]},
            {"type": "shaped", "result": "modded:rod", "count": 3, "ingredients": ["minecraft:iron_ingot", "minecraft:iron_ingot"]},
            {"type": "shapeless", "result": "modded:mix", "ingredients": ["#modded:dusts", "minecraft:cobblestone"]},
            {"type": "smithing_transform", "template": "modded:upgrade_kit", "base": "modded:plain_blade",
             "addition": "minecraft:diamond", "result": "modded:fine_blade"}
            """, """
            "modded:dull_dust": 10, "modded:bright_dust": 40, "modded:upgrade_kit": 1000, "modded:plain_blade": 300
            """);

    @TempDir
    static Path root;
    static Map<String, Long> byDefault;
    static Map<String, Long> onePassHighest;

    @BeforeAll
    static void runBothSettings() throws Exception {
        // Each setting runs in its own game directory, so the config written for the second never
        // reaches the first.
        TestServer.run(root.resolve("default"), PACK);
        byDefault = TestServer.customEmc(root.resolve("default"));

        // One pass and allowed increases in one run: it shows both the unfinished chain and the
        // highest tag option.
        TestServer.config(root.resolve("limited"),
                "[recipeSolving]\nmaxRecipePasses = 1\nallowRecipeValueIncrease = true\n");
        TestServer.run(root.resolve("limited"), PACK);
        onePassHighest = TestServer.customEmc(root.resolve("limited"));
    }

    @Test
    void aChainListedBeforeItsInputNeedsASecondPass() {
        // the gear recipe comes first, so pass 1 prices only the rod (2 * 256 / 3 = 170); pass 2: gear = 4 * 170
        assertEquals(4 * 170, byDefault.get("modded:gear"));
        // one pass: the rod still gets its value, the gear none (and fallback is off)
        assertEquals(170, onePassHighest.get("modded:rod"));
        // The map is printed on failure to show what the single pass did price.
        assertFalse(onePassHighest.containsKey("modded:gear"), onePassHighest.toString());
    }

    @Test
    void aTagIngredientTakesTheLowestOptionUnlessIncreaseIsAllowed() {
        // #modded:dusts is 10 or 40, plus one cobblestone (1)
        assertEquals(10 + 1, byDefault.get("modded:mix"));
        assertEquals(40 + 1, onePassHighest.get("modded:mix"));
    }

    @Test
    void theOutputCountDividesTheValueRoundingDown() {
        // two iron ingots make three rods: 512 / 3 = 170.67 -> 170
        assertEquals(512 / 3, byDefault.get("modded:rod"));
    }

    @Test
    void smithingCountsTemplateBaseAndAddition() {
        // template 1000 + base 300 + diamond 8192
        assertEquals(1000 + 300 + 8192, byDefault.get("modded:fine_blade"));
    }
}
