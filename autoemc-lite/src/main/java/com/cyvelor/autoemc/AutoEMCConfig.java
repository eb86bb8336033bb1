/*
 * Holds every AutoEMC setting as a public static field set to its default, and copies values from
 * a Forge Configuration file into those fields. load builds the Configuration for a file and then
 * calls sync. Until load has run, sync does nothing, so the fields keep their initial values. Each
 * read in sync passes the field's current value as the default, so a key missing from the file is
 * added with that value. The file is saved only when Forge reports a change. Settings are grouped
 * into the categories general, recipeSolving, fallback, oreDictionaryFallback, valueOverrides,
 * safety and reporting.
 */
package com.cyvelor.autoemc;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

public final class AutoEMCConfig
{
    /**
     * Null until load runs; sync checks it and returns early while it is null.
     */
    private static Configuration config;

    public static boolean enabled = true;
    public static boolean alwaysRescan = false;
    public static boolean scanOnWorldLoad = true;
    /**
     * sync clamps this to 0..1200 ticks.
     */
    public static int startupScanDelayTicks = 100;
    public static boolean solveRecipes = true;
    public static boolean solveFurnaceRecipes = true;

    public static boolean enforceRecipeOutputFloor = true;
    /**
     * Clamped to 1..100 by sync.
     */
    public static int maxRecipeFloorPasses = 10;
    public static boolean useFallbackForUnsolvable = true;
    public static boolean useOreDictionaryFallback = true;
    public static boolean neverOverwriteProjectEValues = true;
    public static boolean dryRun = false;
    public static boolean writeReport = true;
    public static int reportLimit = 500;
    public static boolean allowRecipeValueIncrease = false;
    /**
     * Clamped to 1..250 by sync.
     */
    public static int maxRecipePasses = 25;
    /**
     * Clamped to 0..1000000 by sync; per its config comment, 0 turns the guard off.
     */
    public static int minimumUsableRecipesBeforeFallback = 25;

    /**
     * The four rarity bases are read with get(...).getLong, which takes no range, so the file can
     * set any long, including zero or negative values.
     */
    public static long commonBase = 8L;
    public static long uncommonBase = 64L;
    public static long rareBase = 512L;
    public static long epicBase = 4096L;
    public static long minimumEmc = 1L;
    /**
     * These three doubles are read without a range, unlike lowStackThreshold, which sync clamps to
     * 1..64.
     */
    public static double unstackableMultiplier = 4.0D;
    public static double lowStackMultiplier = 2.0D;
    public static int lowStackThreshold = 16;
    public static double durabilityPerPoint = 0.75D;

    /**
     * Per-form OreDictionary defaults, each read as an unbounded long under the
     * oreDictionaryFallback category.
     */
    public static long oreDefault = 128L;
    public static long ingotDefault = 256L;
    public static long dustDefault = 256L;
    public static long gemDefault = 512L;
    public static long nuggetDefault = 32L;
    public static long blockDefault = 2304L;
    public static long plateDefault = 256L;
    public static long gearDefault = 1024L;

    /**
     * Entries use the modid:item|meta=value form named in sync, with |* matching every metadata.
     */
    public static String[] manualValues = new String[] {""};
    /**
     * Exact OreDictionary name to value pairs; per their config comment these take precedence over
     * the material and form rules below.
     */
    public static String[] oreDictionaryValues = new String[] {
        "ingotCopper=128", "dustCopper=128", "oreCopper=256", "nuggetCopper=14", "blockCopper=1152",
        "ingotTin=128", "dustTin=128", "oreTin=256", "nuggetTin=14", "blockTin=1152",
        "ingotBronze=256", "dustBronze=256", "nuggetBronze=28", "blockBronze=2304",
        "ingotLead=256", "dustLead=256", "oreLead=512", "nuggetLead=28", "blockLead=2304",
        "ingotSilver=256", "dustSilver=256", "oreSilver=512", "nuggetSilver=28", "blockSilver=2304",
        "ingotNickel=256", "dustNickel=256", "oreNickel=512", "nuggetNickel=28", "blockNickel=2304",
        "ingotAluminum=128", "ingotAluminium=128", "dustAluminum=128", "dustAluminium=128", "oreAluminum=256", "oreAluminium=256",
        "ingotPlatinum=2048", "dustPlatinum=2048", "orePlatinum=4096", "nuggetPlatinum=228", "blockPlatinum=18432",
        "gemRuby=2048", "gemSapphire=2048", "gemPeridot=1024", "gemApatite=128", "gemQuartz=256",
        "ingotNetherite=8192", "scrapNetherite=2048", "oreNetherite=4096", "blockNetherite=73728",
        "ancientDebris=4096"
    };
    /**
     * Material base values for use with the form multipliers below: copper=128 with block=9.0
     * gives 128 * 9.0 = 1152, the same figure the exact blockCopper entry lists. With
     * nugget=0.111111 it gives about 14.2, close to nuggetCopper=14.
     */
    public static String[] oreDictionaryMaterialValues = new String[] {
        "copper=128", "tin=128", "aluminum=128", "aluminium=128", "iron=256", "gold=2048", "lead=256",
        "silver=256", "nickel=256", "bronze=256", "electrum=512", "invar=384", "constantan=384",
        "steel=512", "platinum=2048", "iridium=8192", "mithril=256", "netherite=8192",
        "ancientdebris=4096", "ruby=2048", "sapphire=2048", "peridot=1024", "apatite=128", "quartz=256"
    };
    /**
     * Multipliers keyed by OreDictionary prefix, kept as decimal text inside a string list.
     */
    public static String[] oreDictionaryFormMultipliers = new String[] {
        "ore=2.0", "ingot=1.0", "dust=1.0", "gem=1.0", "nugget=0.111111", "block=9.0",
        "plate=1.0", "gear=4.0", "rod=0.5", "stick=0.5", "scrap=0.25"
    };
    /**
     * A pattern may be an exact modid:item|meta or a modid:item|* for all metadata, or it may use
     * * as a wildcard, as projecte:* does to cover every item of that mod id.
     */
    public static String[] blacklist = new String[] {
        "projecte:*",
        "*:creative_*",
        "*:creative*",
        "*:spawn_egg|*",
        "minecraft:command_block|*",
        "minecraft:chain_command_block|*",
        "minecraft:repeating_command_block|*",
        "minecraft:command_block_minecart|*",
        "minecraft:barrier|*",
        "minecraft:bedrock|*",
        "minecraft:structure_block|*",
        "minecraft:structure_void|*",
        "minecraft:end_portal_frame|*",
        "minecraft:mob_spawner|*"
    };
    /**
     * Values here reach 9000000000000000, which is beyond the int range, so they only fit in a
     * long.
     */
    public static String[] tierKeywordValues = new String[] {
        "creative=9000000000000000",
        "infinity=1000000000000000",
        "infinite=1000000000000000",
        "chaotic=1000000000000",
        "chaos=1000000000000",
        "awakened=100000000000",
        "draconic=1000000000",
        "wyvern=100000000",
        "draconium=10000000",
        "unobtainium=1000000000000",
        "vibranium=1000000000",
        "allthemodium=1000000"
    };

    /**
     * Both notification flags are read from the general category.
     */
    public static boolean chatNotifications = true;
    public static boolean logAddedItems = false;

    /**
     * Private constructor: no instances are made, and all state is static.
     */
    private AutoEMCConfig()
    {
    }

    /**
     * Creates a new Configuration for the given file on each call, replacing any earlier one, then
     * fills the fields through sync.
     */
    public static void load(File suggestedFile)
    {
        config = new Configuration(suggestedFile);
        sync();
    }

    /**
     * Can be called again after load to pick up edits made to the file on disk.
     */
    public static void sync()
    {
        // Before load there is no Configuration, so the fields keep their current values.
        if (config == null)
        {
            return;
        }
        try
        {
            // Reloading first means values edited in the file since the last sync replace the ones
            // in memory.
            config.load();
            // Each getter passes the field's present value as its default, so a missing key is
            // created with that value and the configuration is marked as changed.
            enabled = config.getBoolean("enabled", "general", enabled, "Master switch. If false, AutoEMC does nothing.");
            alwaysRescan = config.getBoolean("alwaysRescan", "general", alwaysRescan, "Run every server/world load even when AutoEMC already completed once.");
            scanOnWorldLoad = config.getBoolean("scanOnWorldLoad", "general", scanOnWorldLoad, "Automatically queue an AutoEMC scan when the overworld loads. This is the recommended 1.12.2 startup hook.");
            // getInt with bounds clamps file values that fall out of range; a file value of 5000
            // would become 1200 here.
            startupScanDelayTicks = config.getInt("startupScanDelayTicks", "general", startupScanDelayTicks, 0, 1200, "Delay the automatic world-load scan by this many server ticks so recipes/OreDictionary/ProjectE finish loading. 100 ticks is about 5 seconds.");
            chatNotifications = config.getBoolean("chatNotifications", "general", chatNotifications, "Send basic AutoEMC status messages to all online players.");
            logAddedItems = config.getBoolean("logAddedItems", "general", logAddedItems, "Log every generated EMC entry. Leave false for large packs.");

            solveRecipes = config.getBoolean("solveRecipes", "recipeSolving", solveRecipes, "Derive missing EMC from crafting recipes.");
            solveFurnaceRecipes = config.getBoolean("solveFurnaceRecipes", "recipeSolving", solveFurnaceRecipes, "Derive missing EMC from furnace smelting recipes.");
            allowRecipeValueIncrease = config.getBoolean("allowRecipeValueIncrease", "recipeSolving", allowRecipeValueIncrease, "When an ingredient has multiple alternatives, true uses the highest EMC, false uses the lowest EMC.");
            maxRecipePasses = config.getInt("maxRecipePasses", "recipeSolving", maxRecipePasses, 1, 250, "Maximum dependency solving passes.");
            enforceRecipeOutputFloor = config.getBoolean("enforceRecipeOutputFloor", "recipeSolving", enforceRecipeOutputFloor, "After fallback, raise AutoEMC-generated recipe outputs when their ingredient cost is higher than the current output EMC. Example: 9 ingots cannot craft into a block worth less than 9 ingots. ProjectE-protected and manual values are never changed.");
            maxRecipeFloorPasses = config.getInt("maxRecipeFloorPasses", "recipeSolving", maxRecipeFloorPasses, 1, 100, "Maximum passes for recipe output floor enforcement. Multiple passes allow raised components to raise downstream recipe outputs.");
            minimumUsableRecipesBeforeFallback = config.getInt("minimumUsableRecipesBeforeFallback", "recipeSolving", minimumUsableRecipesBeforeFallback, 0, 1000000, "Safety guard. If fewer usable recipes load, fallback is blocked. Set 0 to disable.");

            useFallbackForUnsolvable = config.getBoolean("useFallbackForUnsolvable", "fallback", useFallbackForUnsolvable, "Give remaining unknown items a simple fallback EMC.");
            useOreDictionaryFallback = config.getBoolean("useOreDictionaryFallback", "fallback", useOreDictionaryFallback, "Use OreDictionary names such as oreCopper, ingotTin, gemRuby before rarity fallback.");
            neverOverwriteProjectEValues = config.getBoolean("neverOverwriteProjectEValues", "safety", neverOverwriteProjectEValues, "If ProjectE already reports a positive EMC value for an item, AutoEMC will not generate, lower, raise, or replace that value. Previous AutoEMC-generated values are allowed to recalculate only when they still match generated_entries.json.");
            dryRun = config.getBoolean("dryRun", "reporting", dryRun, "Preview mode. If true, AutoEMC scans and writes config/autoemc/autoemc-report.txt but does not edit ProjectE/custom_emc.json or generated_entries.json.");
            writeReport = config.getBoolean("writeReport", "reporting", writeReport, "Write config/autoemc/autoemc-report.txt after each scan with generated/protected values.");
            reportLimit = config.getInt("reportLimit", "reporting", reportLimit, 10, 100000, "Maximum generated entries listed in autoemc-report.txt.");
            // These entries use get(category, key, default) and carry no comment or range, unlike
            // the getBoolean and getInt calls above.
            commonBase = config.get("fallback", "commonBase", commonBase).getLong(commonBase);
            uncommonBase = config.get("fallback", "uncommonBase", uncommonBase).getLong(uncommonBase);
            rareBase = config.get("fallback", "rareBase", rareBase).getLong(rareBase);
            epicBase = config.get("fallback", "epicBase", epicBase).getLong(epicBase);
            // Math.max keeps the floor at 1 whatever the file holds, so a file value of 0 or -5
            // becomes 1.
            minimumEmc = Math.max(1L, config.get("fallback", "minimumEmc", minimumEmc).getLong(minimumEmc));
            unstackableMultiplier = config.get("fallback", "unstackableMultiplier", unstackableMultiplier).getDouble(unstackableMultiplier);
            lowStackMultiplier = config.get("fallback", "lowStackMultiplier", lowStackMultiplier).getDouble(lowStackMultiplier);
            // Clamped to 1..64 by the getInt bounds.
            lowStackThreshold = config.getInt("lowStackThreshold", "fallback", lowStackThreshold, 1, 64, "Items stacking at or below this value receive lowStackMultiplier.");
            durabilityPerPoint = config.get("fallback", "durabilityPerPoint", durabilityPerPoint).getDouble(durabilityPerPoint);

            oreDefault = config.get("oreDictionaryFallback", "oreDefault", oreDefault).getLong(oreDefault);
            ingotDefault = config.get("oreDictionaryFallback", "ingotDefault", ingotDefault).getLong(ingotDefault);
            dustDefault = config.get("oreDictionaryFallback", "dustDefault", dustDefault).getLong(dustDefault);
            gemDefault = config.get("oreDictionaryFallback", "gemDefault", gemDefault).getLong(gemDefault);
            nuggetDefault = config.get("oreDictionaryFallback", "nuggetDefault", nuggetDefault).getLong(nuggetDefault);
            blockDefault = config.get("oreDictionaryFallback", "blockDefault", blockDefault).getLong(blockDefault);
            plateDefault = config.get("oreDictionaryFallback", "plateDefault", plateDefault).getLong(plateDefault);
            gearDefault = config.get("oreDictionaryFallback", "gearDefault", gearDefault).getLong(gearDefault);

            // Each string list replaces the whole array, so removing an entry in the file removes
            // it here too; the defaults apply only when the key is absent.
            manualValues = config.getStringList("manualValues", "valueOverrides", manualValues, "Exact item EMC overrides written by AutoEMC. Format: modid:item|meta=value. Use |* to match all metadata.");
            oreDictionaryValues = config.getStringList("oreDictionaryValues", "valueOverrides", oreDictionaryValues, "Exact OreDictionary name values. These beat material/form rules. Format: ingotCopper=128.");
            oreDictionaryMaterialValues = config.getStringList("oreDictionaryMaterialValues", "valueOverrides", oreDictionaryMaterialValues, "Material base values used with form multipliers. Format: copper=128, platinum=2048.");
            oreDictionaryFormMultipliers = config.getStringList("oreDictionaryFormMultipliers", "valueOverrides", oreDictionaryFormMultipliers, "OreDictionary form multipliers used with material values. Format: ingot=1.0, ore=2.0, block=9.0, gear=4.0.");
            blacklist = config.getStringList("blacklist", "safety", blacklist, "Items AutoEMC should never generate values for. Supports exact modid:item|meta, modid:item|*, and simple * wildcards.");
            tierKeywordValues = config.getStringList("tierKeywordValues", "safety", tierKeywordValues, "High-tier keyword floors. If mod id or item path contains the keyword, fallback/recipe value is raised to at least this EMC. Format: keyword=value.");
        }
        finally
        {
            // Runs even if a read above throws. Values already read stay assigned, later fields
            // keep their earlier values, the file is saved if changed, and the exception still
            // propagates.
            if (config.hasChanged())
            {
                config.save();
            }
        }
    }
}
