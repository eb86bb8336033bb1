/*
 * Declares every AutoEMC setting as one Forge common config spec, grouped into sections for
 * general switches, progress reporting, recipe solving, normal fallback, three power tiers and an
 * NBT pass. A static initializer builds the spec once when the class loads. It hands a single
 * builder to the Common constructor, which defines each key in order under push/pop section paths,
 * and then builds the finished spec. Other code reads the settings through the final value handles
 * in Common, and COMMON_SPEC describes every key, default and allowed range. The three private
 * methods supply the default entries for the string-list settings.
 */
package com.cyvelor.autoemc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holder for the one spec and its value handles; it has only static members and is never
 * instantiated here.
 */
public class AutoEMCConfig {

    /**
     * The finished spec, holding every key, comment, default and range that Common defined.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * The handles other code reads settings through, each tied to one key path in COMMON_SPEC.
     */
    public static final Common COMMON;

    static {
        // The order is required: the Common constructor defines every key on this builder, and
        // build() runs only afterwards, so the resulting spec contains all of them.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        COMMON = new Common(builder);
        COMMON_SPEC = builder.build();
    }

    /**
     * Defines the keys and keeps one final handle per key; the sections are separate because each
     * push/pop pair changes the path that later define calls use.
     */
    public static class Common {
        /**
         * Handles for the general section: master switch, logging, forced rescan and automatic
         * reload.
         */
        public final ForgeConfigSpec.BooleanValue enabled;
        public final ForgeConfigSpec.BooleanValue logAddedItems;
        public final ForgeConfigSpec.BooleanValue alwaysRescan;
        public final ForgeConfigSpec.BooleanValue reloadProjectEAfterWrite;

        /**
         * Handles for the progress section, which sets the chat output and the per-tick workload.
         */
        public final ForgeConfigSpec.BooleanValue chatNotifications;
        public final ForgeConfigSpec.IntValue itemsPerTick;
        public final ForgeConfigSpec.IntValue progressUpdatePercent;
        public final ForgeConfigSpec.IntValue chatVerbosity;
        public final ForgeConfigSpec.BooleanValue adaptiveBatchSizing;
        public final ForgeConfigSpec.DoubleValue adaptiveBatchTargetMs;

        /**
         * Handles for the recipeSolving section.
         */
        public final ForgeConfigSpec.BooleanValue solveRecipes;
        public final ForgeConfigSpec.IntValue maxRecipePasses;
        public final ForgeConfigSpec.BooleanValue allowRecipeValueIncrease;
        public final ForgeConfigSpec.IntValue minimumUsableRecipesBeforeFallback;

        /**
         * Handles for the normalFallback section. The section also holds the rarity bases, stack
         * and durability factors, tag fallback and baseline lists declared below.
         */
        public final ForgeConfigSpec.BooleanValue useFallbackForUnsolvable;
        public final ForgeConfigSpec.BooleanValue seedFallbackMaterialsForRecipes;
        public final ForgeConfigSpec.BooleanValue postFallbackRecipeUpgrade;
        /**
         * Rarity base values; the defaults 8, 64, 512 and 4096 each step up by a factor of 8.
         */
        public final ForgeConfigSpec.LongValue commonBase;
        public final ForgeConfigSpec.LongValue uncommonBase;
        public final ForgeConfigSpec.LongValue rareBase;
        public final ForgeConfigSpec.LongValue epicBase;
        public final ForgeConfigSpec.DoubleValue unstackableMultiplier;
        public final ForgeConfigSpec.DoubleValue lowStackMultiplier;
        public final ForgeConfigSpec.IntValue lowStackThreshold;
        public final ForgeConfigSpec.DoubleValue durabilityPerPoint;
        public final ForgeConfigSpec.LongValue minimumEmc;

        public final ForgeConfigSpec.BooleanValue useForgeTagFallback;
        public final ForgeConfigSpec.BooleanValue useProjectEIntegrationBaselines;
        /**
         * Raw string lists. The spec only checks that each entry is a String, so splitting and
         * number parsing of the "key=value" text happen wherever the list is read.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> projectEIntegrationBaselines;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> tagFallbackMaterials;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> tagFallbackForms;

        /**
         * Tier 1 handles. Tier 1 is matched by whole namespace, exact item id or path keyword and
         * bounded by a minimum and a fallback maximum; the two higher tiers declare the same five
         * handles.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> strongNamespaces;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> strongItems;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> strongKeywords;
        public final ForgeConfigSpec.LongValue strongMinimumEmc;
        public final ForgeConfigSpec.LongValue strongMaximumFallbackEmc;

        /**
         * Tier 2 handles; same shape as tier 1, under their own section path.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> veryStrongNamespaces;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> veryStrongItems;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> veryStrongKeywords;
        public final ForgeConfigSpec.LongValue veryStrongMinimumEmc;
        public final ForgeConfigSpec.LongValue veryStrongMaximumFallbackEmc;

        /**
         * Tier 3 handles; same shape as the two lower tiers, under their own section path.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> opNamespaces;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> opItems;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> opKeywords;
        public final ForgeConfigSpec.LongValue opMinimumEmc;
        public final ForgeConfigSpec.LongValue opMaximumFallbackEmc;

        /**
         * Handles for the optional nbt section; both default to false.
         */
        public final ForgeConfigSpec.BooleanValue scanNbtVariants;
        public final ForgeConfigSpec.BooleanValue runNbtPassAfterBasicPass;

        /**
         * Defines keys in the order they appear in the file. Each push opens a section and the
         * matching pop closes it before the next push, so the key paths read like general.enabled
         * or progress.itemsPerTick. Leaving out a pop would nest every later section inside the
         * previous one and change all of their paths.
         */
        Common(ForgeConfigSpec.Builder builder) {
            // The comment passed before push is attached to the section itself, not to a key.
            builder.comment("AutoEMC - recipe-first EMC generator for items ProjectE leaves unmapped").push("general");
            enabled = builder.comment("Master switch. If false, AutoEMC does nothing.").define("enabled", true);
            logAddedItems = builder.comment("Log every generated EMC entry. Leave false for large modpacks.").define("logAddedItems", false);
            // Defaults to false, so a fresh scan runs only when the user asks for it; the comment
            // describes the saved scan signature this bypasses.
            alwaysRescan = builder.comment(
                    "Run a fresh AutoEMC scan every server start, ignoring the saved scan signature."
            ).define("alwaysRescan", false);
            // The two strings become two comment lines in the file. The default stays false, in
            // line with the advice the comment gives.
            reloadProjectEAfterWrite = builder.comment(
                    "Automatically run /reload after writing custom_emc.json.",
                    "Default false; restart instead unless your pack reliably reloads all recipes."
            ).define("reloadProjectEAfterWrite", false);
            // Closes general so that the progress keys do not end up under general.progress.
            builder.pop();

            // Section comment only. Chat output is controlled by the keys below, while the log
            // output it describes does not depend on them.
            builder.comment(
                    "Progress messages. Every status message is always written to latest.log.",
                    "With chatNotifications enabled, the same status is also sent to all online players."
            ).push("progress");
            chatNotifications = builder.comment(
                    "Show AutoEMC start, skip, progress, warning, and completion messages in Minecraft chat."
            ).define("chatNotifications", true);
            // Clamped to 1..2000. At the standard 20 server ticks per second, the default of 50
            // means up to 1000 registry items or recipes a second, by the key's own description.
            itemsPerTick = builder.comment(
                    "How many registry items or recipes AutoEMC processes per server tick.",
                    "Lower values make startup smoother; higher values finish sooner."
            ).defineInRange("itemsPerTick", 50, 1, 2000);
            // Range 1..100. With 25 the updates fall at 25, 50, 75 and 100 percent, which is four
            // messages; with the default of 5 there are twenty.
            progressUpdatePercent = builder.comment(
                    "Send a progress update every N percent. Use 25 for 25%, 50%, 75%, 100%.",
                    "Only applies in chat when chatVerbosity is set to 2 (verbose)."
            ).defineInRange("progressUpdatePercent", 5, 1, 100);
            // Integer level from 0 to 2 with default 1; each level's meaning is written only in
            // the comment lines, so the text must change along with any new level.
            chatVerbosity = builder.comment(
                    "How much detail AutoEMC sends to in-game chat. The full detail is always",
                    "written to latest.log and config/autoemc/autoemc-debug.log regardless of this setting.",
                    "0 = minimal: only start, finish, and warnings/errors.",
                    "1 = normal (default): the above, plus one short update per stage (recommended).",
                    "2 = verbose: everything, including percent progress and every recipe-solving pass."
            ).defineInRange("chatVerbosity", 1, 0, 2);
            // The adaptive mode scales work per tick toward adaptiveBatchTargetMs rather than
            // using a fixed itemsPerTick.
            adaptiveBatchSizing = builder.comment(
                    "Automatically reduce AutoEMC work per tick when the server is busy, then recover when ticks are healthy."
            ).define("adaptiveBatchSizing", true);
            // Range 0.25 to 50 ms. A server tick at 20 ticks per second lasts 50 ms, so the upper
            // bound equals a whole tick, and the default of 4.0 is 8 percent of one.
            adaptiveBatchTargetMs = builder.comment(
                    "Target AutoEMC work time per server tick when adaptiveBatchSizing is enabled."
            ).defineInRange("adaptiveBatchTargetMs", 4.0D, 0.25D, 50.0D);
            builder.pop();

            builder.comment(
                    "Recipe solving. AutoEMC tries recipes before fallback.",
                    "Only recipes whose ingredients already have EMC can produce a recipe-derived EMC value."
            ).push("recipeSolving");
            // Recipe solving is on by default, so it runs ahead of any fallback pricing.
            solveRecipes = builder.comment("Calculate missing EMC values from loaded recipes before using fallback.").define("solveRecipes", true);
            // Caps the number of dependency-solving passes at 1..500, default 50.
            maxRecipePasses = builder.comment("Maximum dependency-solving passes.").defineInRange("maxRecipePasses", 50, 1, 500);
            // Chooses between the highest and the lowest known EMC for an ingredient with several
            // matches; the default false picks the lowest.
            allowRecipeValueIncrease = builder.comment(
                    "For recipe ingredients with multiple matching items: true uses the highest known EMC;",
                    "false uses the lowest known EMC. False is generally safer."
            ).define("allowRecipeValueIncrease", false);
            // The lower bound of 0 is allowed so the guard can be switched off; the upper bound is
            // one million recipes.
            minimumUsableRecipesBeforeFallback = builder.comment(
                    "Safety guard: if fewer recipes than this load, normal fallback does not run.",
                    "Set to 0 to disable this guard."
            ).defineInRange("minimumUsableRecipesBeforeFallback", 50, 0, 1000000);
            builder.pop();

            // Section comment for normalFallback; it closes after the tag-form list, so the
            // rarity, stack, durability, tag and baseline keys below all sit under this path.
            builder.comment("Normal fallback. This is used only when ProjectE and recipe solving both fail.").push("normalFallback");
            useFallbackForUnsolvable = builder.comment("Give items that still cannot be recipe-priced a fallback EMC value. Enabled by default.").define("useFallbackForUnsolvable", true);
            // Described as a seeding step: fallback values go only to items with no recipe output,
            // and then recipe solving runs again.
            seedFallbackMaterialsForRecipes = builder.comment(
                    "Use fallback EMC only for missing items with no loaded recipe output, then run recipe solving again.",
                    "This lets smelting, smithing, crafting, stonecutting, blasting, smoking, campfire,",
                    "and compatible custom recipes build sensible values from raw/source materials."
            ).define("seedFallbackMaterialsForRecipes", true);
            // The example in the text works out as 8 × 64 = 512, a block priced from its eight
            // shards. Per the description, a fallback value is only ever raised this way.
            postFallbackRecipeUpgrade = builder.comment(
                    "After final fallback values are assigned, reprice each fallback output from every loaded recipe.",
                    "Only raises a fallback value; it never changes an existing ProjectE value or lowers EMC.",
                    "Example: eight 64-EMC shards craft into a 512-EMC block."
            ).define("postFallbackRecipeUpgrade", true);
            // These four keys have no comment text. Each accepts 0 up to Long.MAX_VALUE, so a base
            // may be set to zero even though minimumEmc cannot.
            commonBase = builder.defineInRange("commonBase", 8L, 0L, Long.MAX_VALUE);
            uncommonBase = builder.defineInRange("uncommonBase", 64L, 0L, Long.MAX_VALUE);
            rareBase = builder.defineInRange("rareBase", 512L, 0L, Long.MAX_VALUE);
            epicBase = builder.defineInRange("epicBase", 4096L, 0L, Long.MAX_VALUE);
            // Both multipliers accept 0 to 1000; default 4.0 applies at stack size 1 and 2.0 to
            // small stacks.
            unstackableMultiplier = builder.comment("Multiplier for items with max stack size 1.").defineInRange("unstackableMultiplier", 4.0D, 0.0D, 1000.0D);
            lowStackMultiplier = builder.comment("Multiplier for items that stack below lowStackThreshold but above 1.").defineInRange("lowStackMultiplier", 2.0D, 0.0D, 1000.0D);
            // Range 1..64. With the default of 16, a stack size of 16 counts as low stack, 64 does
            // not, and 1 is covered by unstackableMultiplier.
            lowStackThreshold = builder.comment("Maximum stack size that receives lowStackMultiplier.").defineInRange("lowStackThreshold", 16, 1, 64);
            // At the default of 0.75, 100 points of max durability stand for 75 EMC, and 250
            // points for 187.5 before any rounding by the reader.
            durabilityPerPoint = builder.comment("Fallback EMC added per point of max durability.").defineInRange("durabilityPerPoint", 0.75D, 0.0D, 1000.0D);
            // The lower bound is 1, not 0, so the normal fallback floor can never be configured to
            // give an item zero EMC.
            minimumEmc = builder.comment("Lowest possible normal fallback value.").defineInRange("minimumEmc", 1L, 1L, Long.MAX_VALUE);
            // On by default; turning it off leaves rarity fallback for untagged and tagged source
            // materials alike, as the comment describes.
            useForgeTagFallback = builder.comment(
                    "Use Forge item tags before rarity fallback for unknown source materials.",
                    "This keeps tagged modded ores/gems/ingots/dusts from collapsing to the same value as dirt."
            ).define("useForgeTagFallback", true);
            // Gates the projectEIntegrationBaselines list below; the list itself stays defined
            // either way.
            useProjectEIntegrationBaselines = builder.comment(
                    "Use curated values harvested from ProjectE Integration datapack defaults before generic tag fallback.",
                    "These entries are only used for items ProjectE and recipe solving did not already price."
            ).define("useProjectEIntegrationBaselines", true);
            // The validator accepts any String, so a malformed entry such as one without "=" still
            // passes the spec and has to be handled by whatever parses the list.
            projectEIntegrationBaselines = builder.comment(
                    "ProjectE Integration style baseline values. Format: item_or_#tag=value.",
                    "Examples: allthemodium:allthemodium_ingot=122800 or #forge:ingots/zinc=128."
            ).defineList("projectEIntegrationBaselines", defaultProjectEIntegrationBaselines(), o -> o instanceof String);
            // Keys are material names from forge tag folders such as forge:ingots/copper; aliases
            // need separate entries because no name matching is done here.
            tagFallbackMaterials = builder.comment(
                    "Material values used with Forge tags like forge:ores/tin, forge:ingots/copper, forge:gems/diamond.",
                    "Format: material=value. Add aliases as separate entries, e.g. aluminium=256 and aluminum=256."
            ).defineList("tagFallbackMaterials", defaultTagFallbackMaterials(), o -> o instanceof String);
            // The values are multipliers in decimal text. 0.111111 is just under 1/9, and nine
            // nuggets give 9 × 0.111111 = 0.999999, which matches storage_blocks at 9.0.
            tagFallbackForms = builder.comment(
                    "Form multipliers used with Forge material tags.",
                    "Format: tag_folder=multiplier. Examples: storage_blocks=9, nuggets=0.111111, gears=4."
            ).defineList("tagFallbackForms", defaultTagFallbackForms(), o -> o instanceof String);
            // Closes normalFallback; everything from the rarity bases through tagFallbackForms
            // sits under that path.
            builder.pop();

            // The three tier sections reuse the key names namespaces, items, keywords, minimumEmc
            // and maximumFallbackEmc. That works only because each key sits under a different
            // pushed section name.
            builder.comment(
                    "Tier 1 - STRONG: Allthemodium / Wyvern",
                    "Allthemodium is the first material in this progression; Wyvern is the first",
                    "Draconic Evolution equipment tier. An item can match by mod id, exact item id,",
                    "or registry-path keyword. Higher tiers always override lower tiers.",
                    "Recipe outputs inherit the highest tier from direct recipe ingredients."
            ).push("tier1StrongAllthemodiumWyvern");
            // The default is a mutable ArrayList, not the fixed-size list from Arrays.asList, so
            // the value can be resized where the spec keeps it.
            strongNamespaces = builder.comment(
                    "Whole mod ids assigned to Strong. The Allthemodium namespace is Tier 1 by default;",
                    "Vibranium and Unobtainium still move to their higher keyword tiers."
            ).defineList("namespaces", new ArrayList<>(Arrays.asList("allthemodium")), o -> o instanceof String);
            // Four exact armor item ids by default; exact ids need the full namespace:path form.
            strongItems = builder.comment("Exact Strong item ids. Default includes the four AllTheModium armor pieces.").defineList(
                    "items",
                    new ArrayList<>(Arrays.asList(
                            "allthemodium:allthemodium_helmet",
                            "allthemodium:allthemodium_chestplate",
                            "allthemodium:allthemodium_leggings",
                            "allthemodium:allthemodium_boots"
                    )),
                    o -> o instanceof String);
            // Path fragments given as plain lowercase strings; there is no check of their form
            // here.
            strongKeywords = builder.comment("Registry-path fragments assigned to Strong.")
                    .defineList("keywords", new ArrayList<>(Arrays.asList("allthemodium", "wyvern")), o -> o instanceof String);
            // With the defaults, the tiers join without a gap: Strong spans 1,000,000 to
            // 999,999,999, and the next tier starts at 1,000,000,000.
            strongMinimumEmc = builder.comment("Minimum EMC for a Strong item, including a recipe-solved item. Default: 1 million.")
                    .defineInRange("minimumEmc", 1_000_000L, 1L, Long.MAX_VALUE);
            // Both tier bounds accept 1 up to Long.MAX_VALUE independently; the spec does not
            // compare them with each other.
            strongMaximumFallbackEmc = builder.comment("Upper end of the deterministic Strong fallback range. Default: just below 1 billion.")
                    .defineInRange("maximumFallbackEmc", 999_999_999L, 1L, Long.MAX_VALUE);
            builder.pop();

            builder.comment(
                    "Tier 2 - VERY STRONG: Vibranium / Draconic",
                    "Vibranium is the second Allthemodium material; Draconic and Draconium",
                    "equipment/components belong in this tier."
            ).push("tier2VeryStrongVibraniumDraconic");
            // Empty by default, so tier 2 is matched only through its keywords unless the user
            // adds namespaces or items.
            veryStrongNamespaces = builder.comment("Whole mod ids assigned to Very Strong.")
                    .defineList("namespaces", new ArrayList<>(), o -> o instanceof String);
            veryStrongItems = builder.comment("Exact Very Strong item ids.")
                    .defineList("items", new ArrayList<>(), o -> o instanceof String);
            // The default keywords go to tier 2; the tier 1 section comment states that higher
            // tiers override lower ones for items matching both.
            veryStrongKeywords = builder.comment("Registry-path fragments assigned to Very Strong.")
                    .defineList("keywords", new ArrayList<>(Arrays.asList("vibranium", "draconic", "draconium", "awakened")), o -> o instanceof String);
            // Starts one above the Strong default maximum: 999,999,999 + 1 = 1,000,000,000.
            veryStrongMinimumEmc = builder.comment("Minimum EMC for a Very Strong item, including a recipe-solved item. Default: 1 billion.")
                    .defineInRange("minimumEmc", 1_000_000_000L, 1L, Long.MAX_VALUE);
            // The default is 999,999,999,999, one below the OP default minimum of
            // 1,000,000,000,000.
            veryStrongMaximumFallbackEmc = builder.comment("Upper end of the deterministic Very Strong fallback range. Default: just below 1 trillion.")
                    .defineInRange("maximumFallbackEmc", 999_999_999_999L, 1L, Long.MAX_VALUE);
            builder.pop();

            builder.comment(
                    "Tier 3 - OP: Unobtainium / Chaos / Infinity / Creative",
                    "Unobtainium is the third Allthemodium material. Chaos/Chaotic, Infinity/Infinite,",
                    "and Creative items are also top-tier."
            ).push("tier3OpUnobtainiumChaosInfinity");
            // Empty by default, like tier 2, so tier 3 matching relies on the keyword list.
            opNamespaces = builder.comment("Whole mod ids assigned to OP.")
                    .defineList("namespaces", new ArrayList<>(), o -> o instanceof String);
            opItems = builder.comment("Exact OP item ids.")
                    .defineList("items", new ArrayList<>(), o -> o instanceof String);
            // Nine default fragments, partial and variant spellings included, because the matching
            // is by fragment of the registry path.
            opKeywords = builder.comment(
                    "Registry-path fragments assigned to OP.",
                    "The partial forms cover common variants and spelling forms."
            ).defineList("keywords", new ArrayList<>(Arrays.asList(
                    "chaos", "chaotic", "chaot", "infin", "inifin", "infiniet", "creative", "creativ", "unobtainium"
            )), o -> o instanceof String);
            // One trillion, directly after the Very Strong default maximum.
            opMinimumEmc = builder.comment("Minimum EMC for an OP item, including a recipe-solved item. Default: 1 trillion.")
                    .defineInRange("minimumEmc", 1_000_000_000_000L, 1L, Long.MAX_VALUE);
            // 9,000,000,000,000,000 fits in a long, whose maximum is about 9.22 × 10^18, leaving
            // some headroom for arithmetic near the top of the range.
            opMaximumFallbackEmc = builder.comment("Upper end of the deterministic OP fallback range. Default: up to 9 quadrillion.")
                    .defineInRange("maximumFallbackEmc", 9_000_000_000_000_000L, 1L, Long.MAX_VALUE);
            builder.pop();

            // Section comment for the NBT pass; both keys default to off.
            builder.comment(
                    "Optional NBT fallback pass. Recipe solving uses normal item IDs.",
                    "NBT scanning can be slow; leave it off until the normal scan has been tested."
            ).push("nbt");
            // Controls whether NBT-distinct entries are included at all.
            scanNbtVariants = builder.comment("Include NBT-distinct fallback entries such as potions and enchanted books.").define("scanNbtVariants", false);
            // Controls whether those entries come in the same scan as the basic pass.
            runNbtPassAfterBasicPass = builder.comment("Include NBT fallback entries in the same scan.").define("runNbtPassAfterBasicPass", false);
            builder.pop();
        }

        /**
         * Returns a fresh resizable list on each call, so the spec default never shares a
         * fixed-size backing array. Entries use material=value, with integer values ranging from
         * 32 for charcoal up to 1,000,000,000,000 for the top endgame names.
         */
        private static List<String> defaultTagFallbackMaterials() {
            return new ArrayList<>(Arrays.asList(
                    // Loose EMC-ish materials and everyday metals.
                    "charcoal=32",
                    "coal=128", "sulfur=128", "sulphur=128", "niter=128", "saltpeter=128",
                    "apatite=256", "quartz=256", "certus_quartz=256", "charged_certus_quartz=512", "fluix=512", "fluorite=256",
                    "copper=85", "tin=256", "zinc=256", "aluminum=256", "aluminium=256", "bauxite=256",
                    "lead=512", "silver=512", "nickel=1024", "ferrous=1024", "osmium=1024", "iesnium=4096",
                    "iron=256", "gold=2048",

                    // Vanilla/popular diamond-tier jumps.
                    "lapis=864", "redstone=64", "glowstone=384", "diamond=8192", "emerald=8192", "netherite=16384",

                    // Alloys and common modded tiers.
                    "steel=512", "bronze=384", "brass=384", "electrum=1280", "invar=768", "constantan=768",
                    "signalum=2048", "lumium=2048", "enderium=4096", "uranium=4096", "yellorium=4096", "cyanite=2048",
                    "platinum=4096", "iridium=8192", "titanium=4096", "tungsten=8192", "tungstensteel=8192",
                    "chrome=4096", "chromium=4096", "cobalt=2048", "ardite=2048", "manyullyn=4096",
                    "mithril=4096", "orichalcum=4096", "adamantite=8192", "cinnabar=512",

                    // Gems.
                    "ruby=4096", "sapphire=4096", "peridot=4096", "topaz=4096", "amethyst=4096",
                    "carnelian=4096", "malachite=4096", "moonstone=4096", "onyx=4096", "aquamarine=4096", "mana=4096",

                    // Agricultural/industrial progression.
                    "bitumen=128", "prosperity=512", "inferium=512", "prudentium=2048", "tertium=8192",
                    "imperium=32768", "supremium=131072", "insanium=524288",

                    // Endgame attempts. You can still override any of these.
                    "draconium=1000000000", "awakened_draconium=1000000000000",
                    "allthemodium=1000000", "vibranium=1000000000", "unobtainium=1000000000000"
            ));
        }



        /**
         * Returns a fresh resizable list of "id=value" strings. A leading "#" marks a tag rather
         * than an item id, as the key's own comment gives the format item_or_#tag=value.
         */
        private static List<String> defaultProjectEIntegrationBaselines() {
            // Vendored from ProjectE Integration datapack defaults.
            // AutoEMC still applies this only when the item is missing from ProjectE and recipe solving could not price it.
            return new ArrayList<>(Arrays.asList(
                    "#bloodmagic:crystals/demon=512",
                    "#forge:bones/dragon=156",
                    "#forge:bones/wither=156",
                    "#forge:crops=16",
                    "#forge:crops/cabbage=32",
                    "#forge:crops/onion=32",
                    "#forge:crops/rice=1",
                    "#forge:crops/tomato=32",
                    "#forge:dusts/draconium=2048",
                    "#forge:dusts/nitrate=8",
                    "#forge:dusts/sulfur=8",
                    "#forge:dusts/wood=1",
                    "#forge:fiber_hemp=4",
                    "#forge:gems/amethyst=2048",
                    "#forge:gems/aquamarine=128",
                    "#forge:heart=262144",
                    "#forge:ingots/cobalt=4096",
                    "#forge:ingots/iesnium=512",
                    "#forge:ingots/iridium=4096",
                    "#forge:ingots/zinc=128",
                    "#forge:marble=32",
                    "#forge:rawfish=64",
                    "#forge:rawfish/rawtofishitem=64",
                    "#forge:rawmeats/rawtofishitem=64",
                    "#forge:salt=1",
                    "#forge:salt/salt=1",
                    "#forge:scales/dragon=512",
                    "#forge:scales/sea_serpent=256",
                    "#forge:seeds=16",
                    "#forge:water/freshwater=1",
                    "#iceandfire:bones/dragon=156",
                    "#iceandfire:bones/wither=156",
                    "#iceandfire:dragon_skulls=624",
                    "#iceandfire:mob_skulls=320",
                    "#iceandfire:myrmex_harvestables=32",
                    "#iceandfire:scales/dragon=512",
                    "#iceandfire:scales/sea_serpent=256",
                    "ae2:certus_quartz_crystal=256",
                    "alexscaves:galena=4",
                    "alexscaves:raw_azure_neodymium=32",
                    "alexscaves:raw_scarlet_neodymium=32",
                    "allthemodium:allthemodium_ingot=122800",
                    "allthemodium:ancient_cavevines_plant=16",
                    "allthemodium:ancient_soulberries=16",
                    "allthemodium:ancient_stone=8",
                    "appliedenergistics2:certus_quartz_crystal=256",
                    "appliedenergistics2:singularity=256000",
                    "ars_nouveau:experience_gem=16",
                    "ars_nouveau:whirlisprig_shards=16",
                    "ars_nouveau:wilden_horn=96",
                    "ars_nouveau:wilden_spike=64",
                    "ars_nouveau:wilden_tribute=96",
                    "ars_nouveau:wilden_wing=72",
                    "ars_nouveau:wixie_shards=32",
                    "astralsorcery:celestial_crystal=512",
                    "astralsorcery:marble_raw=32",
                    "astralsorcery:rock_crystal=256",
                    "avaritia:neutron_pile=128",
                    "bloodmagic:weakbloodshard=256",
                    "blue_skies:aquatic_arc=96",
                    "blue_skies:azulfo_horn=24",
                    "blue_skies:black_brewberry=32",
                    "blue_skies:brewberry=32",
                    "blue_skies:bug_guts=1",
                    "blue_skies:carabeef=64",
                    "blue_skies:charscale_moki=64",
                    "blue_skies:cherry=16",
                    "blue_skies:crescent_fruit=32",
                    "blue_skies:diopside_gem=96",
                    "blue_skies:fox_pelt=8",
                    "blue_skies:grittle_flatfish=64",
                    "blue_skies:horizofin_tunid=64",
                    "blue_skies:monitor_tail=64",
                    "blue_skies:moonstone_shard=96",
                    "blue_skies:municipal_monkfish=64",
                    "blue_skies:pearl=128",
                    "blue_skies:pink_brewberry=32",
                    "blue_skies:pyrope_gem=96",
                    "blue_skies:raw_aquite=128",
                    "blue_skies:raw_charoite=128",
                    "blue_skies:raw_falsite=128",
                    "blue_skies:raw_horizonite=128",
                    "blue_skies:raw_ventium=128",
                    "blue_skies:snowcap_pinhead=1",
                    "blue_skies:soul_fragment=156",
                    "blue_skies:venison=64",
                    "botania:ender_air_bottle=1024",
                    "botania:life_essence=256",
                    "botania:living_root=1",
                    "botania:pebble=1",
                    "create:bar_of_chocolate=32",
                    "draconicevolution:chaos_shard=4096000",
                    "draconicevolution:dragon_heart=262144",
                    "elementalcraft:air_shard=8",
                    "elementalcraft:earth_shard=8",
                    "elementalcraft:fire_shard=8",
                    "elementalcraft:inert_crystal=8",
                    "elementalcraft:water_shard=8",
                    "endless:neutronium_pile=128",
                    "farmersdelight:brown_mushroom_colony=32",
                    "farmersdelight:ham=64",
                    "farmersdelight:red_mushroom_colony=32",
                    "farmersdelight:rice_panicle=1",
                    "farmersdelight:straw=1",
                    "iceandfire:cyclops_eye=96",
                    "iceandfire:dread_shard=144",
                    "iceandfire:fire_dragon_blood=256",
                    "iceandfire:hippocampus_fin=512",
                    "iceandfire:hippogryph_talon=128",
                    "iceandfire:ice_dragon_blood=256",
                    "iceandfire:lightning_dragon_blood=256",
                    "iceandfire:pixie_dust=1",
                    "iceandfire:pixie_wings=1",
                    "iceandfire:shiny_scales=512",
                    "iceandfire:siren_tear=768",
                    "industrialforegoing:tinydryrubber=1",
                    "mana-and-artifice:vinteum_dust=32",
                    "megamanarmormod:ceratanium=16000",
                    "mna:chimerite_gem=96",
                    "mna:vinteum_dust=32",
                    "mysticalagriculture:inferium_essence=32",
                    "mysticalagriculture:prosperity_shard=128",
                    "mysticalagriculture:soulium_dust=128",
                    "mysticalagriculture:soulstone_cobble=16",
                    "naturesaura:end_flower=32",
                    "naturesaura:gold_leaf=2",
                    "occultism:afrit_essence=64",
                    "occultism:tallow=16"
            ));
        }

        /**
         * Returns a fresh resizable list of folder=multiplier strings. Folders whose default is
         * 1.0 keep the material value as is, shards at 0.25 take a quarter, rods and wires at 0.5
         * take half, gears take four times, and nuggets and coins take about a ninth.
         */
        private static List<String> defaultTagFallbackForms() {
            return new ArrayList<>(Arrays.asList(
                    "ores=1.0",
                    "raw_ores=1.0",
                    "raw_materials=1.0",
                    "gems=1.0",
                    "ingots=1.0",
                    "dusts=1.0",
                    "crystals=1.0",
                    "shards=0.25",
                    "clumps=1.0",
                    "clusters=1.0",
                    "chunks=1.0",
                    "pieces=1.0",
                    "nuggets=0.111111",
                    "storage_blocks=9.0",
                    "raw_storage_blocks=9.0",
                    "blocks=9.0",
                    "plates=1.0",
                    "gears=4.0",
                    "rods=0.5",
                    "wires=0.5",
                    "coins=0.111111"
            ));
        }
    }
}
