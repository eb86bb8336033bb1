/*
 * Fallback pricing checked on one server run that all tests share. runOnce writes a config with a
 * protected pattern and two baselines, then runs a pack of items that have no values or recipes.
 * The resulting custom_emc.json is stored in the static emc map. Each test checks one rule: rarity
 * bases with stack-size and durability changes, tag material values with form multipliers,
 * baselines taking priority over tags and rarity, the strong namespace range, and the protected
 * pattern's price of 1.
 */
package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fallback rules for items with no ProjectE value and no recipe, run through the server once. */
class FallbackRulesTest {
    /**
     * The rarity, maxStackSize, maxDamage and tags fields on these items are what each rule reads.
     */
    private static final String ITEMS = """
            "modded:common_thing",
            {"id": "modded:uncommon_thing", "rarity": "uncommon"},
            {"id": "modded:rare_thing", "rarity": "rare"},
            {"id": "modded:epic_thing", "rarity": "epic"},
            {"id": "modded:flask", "rarity": "uncommon", "maxStackSize": 8},
            {"id": "modded:relic", "rarity": "rare", "maxStackSize": 1},
            {"id": "modded:hammer", "maxStackSize": 1, "maxDamage": 250},
            {"id": "modded:tin_ingot", "tags": ["c:ingots/tin"]},
            {"id": "modded:tin_block", "tags": ["c:storage_blocks/tin"]},
            {"id": "modded:tin_ore", "tags": ["c:ores/tin"]},
            {"id": "modded:deepslate_tin_ore", "tags": ["c:ores/tin"]},
            {"id": "modded:mana_pearl", "rarity": "epic", "tags": ["c:ingots/tin"]},
            {"id": "modded:glimmer", "tags": ["c:gems/glimmer"]},
            "allthemodium:gizmo",
            {"id": "modded:endless_battery", "rarity": "rare"}
            """;
    private static final String PROTECTED = "protectedCheapFallbackPatterns = [\"modded:endless_\"]\n";

    @TempDir
    static Path game;
    static Map<String, Long> emc;

    @BeforeAll
    static void runOnce() throws Exception {
        // One baseline names an item; the other names a forge: tag, which is read under the c:
        // namespace.
        TestServer.config(game, TestServer.SMALL_PACK + "[normalFallback]\n" + PROTECTED
                + "projectEIntegrationBaselines = [\"modded:mana_pearl=777\", \"#forge:gems/glimmer=333\"]\n");
        TestServer.run(game, TestServer.pack(ITEMS, "", ""));
        emc = TestServer.customEmc(game);
    }

    @Test
    void rarityStackSizeAndDurabilityShapeTheGenericValue() {
        assertEquals(8, emc.get("modded:common_thing"));
        assertEquals(64, emc.get("modded:uncommon_thing"));
        assertEquals(512, emc.get("modded:rare_thing"));
        // Each rarity step multiplies the base by 8: 8, 64, 512, 4096.
        assertEquals(4096, emc.get("modded:epic_thing"));
        // stacks to 8 (< lowStackThreshold 16): uncommon 64 * 2
        assertEquals(128, emc.get("modded:flask"));
        // unstackable: rare 512 * 4
        assertEquals(2048, emc.get("modded:relic"));
        // common 8 * 4 + 250 durability * 0.75 = 32 + 187.5 = 219.5, rounded to 220
        assertEquals(220, emc.get("modded:hammer"));
    }

    @Test
    void tagMaterialTimesFormPricesTaggedItems() {
        // tin = 256; ingots x1, storage_blocks x9, ores x1 and deepslate_ ores x1.25
        assertEquals(256, emc.get("modded:tin_ingot"));
        assertEquals(256 * 9, emc.get("modded:tin_block"));
        assertEquals(256, emc.get("modded:tin_ore"));
        // Deepslate ore: 256 × 1.25 = 320.
        assertEquals(320, emc.get("modded:deepslate_tin_ore"));
    }

    @Test
    void baselinesComeBeforeTagAndRarity() {
        // the item entry beats its tin tag (256) and epic rarity (4096)
        assertEquals(777, emc.get("modded:mana_pearl"));
        // #forge:gems/glimmer is read as #c:gems/glimmer; glimmer has no tag material, rarity would give 8
        assertEquals(333, emc.get("modded:glimmer"));
    }

    @Test
    void aStrongNamespaceGivesAValueInTheStrongRange() {
        // strongNamespaces = [allthemodium]: min 1,000,000 + hash % (999,999,999 - 1,000,000)
        long value = emc.get("allthemodium:gizmo");
        // The exact value comes from a hash, so only the range is checked.
        assertTrue(value >= 1_000_000L && value < 999_999_999L, "value " + value);
    }

    @Test
    void aProtectedPatternGetsOneEmcInsteadOfItsRarityValue() {
        // rare would give 512
        assertEquals(1, emc.get("modded:endless_battery"));
    }
}
