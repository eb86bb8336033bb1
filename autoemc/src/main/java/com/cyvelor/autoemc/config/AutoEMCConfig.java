/*
 * Declares the mod's common configuration as a NeoForge ModConfigSpec. A static initializer builds
 * one Common instance against a fresh builder and then freezes that builder into COMMON_SPEC. The
 * settings are grouped into six sections: general, progress, recipeSolving, normalFallback,
 * progressionTiers and nbt. Each public field is a final handle whose current value is read
 * through get() once the loaded spec has filled it. List defaults come from private factory
 * methods that return a new ArrayList on each call. List entries are plain strings in key=value
 * form, and at this point they are only checked for type.
 */
package com.cyvelor.autoemc.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holder for the two shared singletons: the spec handed to the mod loader and the Common object
 * whose handles other code reads.
 */
public class AutoEMCConfig {
    /**
     * The frozen spec for the common config. The Common handles only carry loaded values after
     * this spec is registered and loaded; before then, only the defaults written below exist.
     */
    public static final ModConfigSpec COMMON_SPEC;
    /**
     * The single Common instance whose handles read from COMMON_SPEC. It must be constructed
     * before build() runs.
     */
    public static final Common COMMON;

    static {
        // One builder collects every define call in order. The push and pop calls made on it
        // decide the dotted paths, such as general.enabled, under which values are stored in the
        // config file.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Construction must happen before build(). Every define inside the Common constructor
        // registers an entry on the builder, and entries added after build() would not be part of
        // the spec.
        COMMON = new Common(builder);
        // Freezes all entries defined by the Common constructor into the spec; the builder is not
        // used after this.
        COMMON_SPEC = builder.build();
    }

    /**
     * Groups every common setting as final typed handles. Its constructor is package-private, so
     * code outside this package reaches the settings only through COMMON.
     */
    public static class Common {
        /**
         * Each field below is assigned exactly once in the constructor. Its handle type follows
         * from the define overload used: define(boolean) gives BooleanValue, and defineInRange
         * with an int, long or double default gives IntValue, LongValue or DoubleValue.
         */
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.BooleanValue logAddedItems;
        public final ModConfigSpec.BooleanValue alwaysRescan;
        public final ModConfigSpec.BooleanValue reloadProjectEAfterWrite;
        public final ModConfigSpec.BooleanValue chatNotifications;
        public final ModConfigSpec.IntValue itemsPerTick;
        public final ModConfigSpec.IntValue progressUpdatePercent;
        public final ModConfigSpec.IntValue chatVerbosity;
        public final ModConfigSpec.BooleanValue adaptiveBatchSizing;
        public final ModConfigSpec.DoubleValue adaptiveBatchTargetMs;
        public final ModConfigSpec.LongValue highEmcWarningThreshold;
        public final ModConfigSpec.BooleanValue solveRecipes;
        public final ModConfigSpec.BooleanValue useMapperFramework;
        public final ModConfigSpec.BooleanValue useBundledProjectEMappingConversions;
        public final ModConfigSpec.IntValue maxRecipePasses;
        public final ModConfigSpec.BooleanValue allowRecipeValueIncrease;
        public final ModConfigSpec.IntValue minimumUsableRecipesBeforeFallback;
        public final ModConfigSpec.DoubleValue consistencyWarnMinRatio;
        public final ModConfigSpec.LongValue consistencyWarnMinAbsoluteDelta;
        public final ModConfigSpec.DoubleValue ownershipSmallDifferenceRatio;
        public final ModConfigSpec.LongValue largeDropProtectionThreshold;
        public final ModConfigSpec.DoubleValue maxAllowedDropRatio;

        /**
         * Handles for the normalFallback section. Ordering in the constructor, not in this field
         * list, decides their position in the file.
         */
        public final ModConfigSpec.BooleanValue useFallbackForUnsolvable;
        public final ModConfigSpec.BooleanValue seedFallbackMaterialsForRecipes;
        public final ModConfigSpec.BooleanValue postFallbackRecipeUpgrade;
        public final ModConfigSpec.LongValue commonBase;
        public final ModConfigSpec.LongValue uncommonBase;
        public final ModConfigSpec.LongValue rareBase;
        public final ModConfigSpec.LongValue epicBase;
        public final ModConfigSpec.DoubleValue unstackableMultiplier;
        public final ModConfigSpec.DoubleValue lowStackMultiplier;
        public final ModConfigSpec.IntValue lowStackThreshold;
        public final ModConfigSpec.DoubleValue durabilityPerPoint;
        public final ModConfigSpec.LongValue minimumEmc;
        public final ModConfigSpec.BooleanValue useForgeTagFallback;
        public final ModConfigSpec.BooleanValue useProjectEIntegrationBaselines;
        /**
         * List handles are typed List<? extends String> to match what defineList returns. Callers
         * can read elements as String but cannot add to the returned list through this type.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> projectEIntegrationBaselines;
        public final ModConfigSpec.ConfigValue<List<? extends String>> tagFallbackMaterials;
        public final ModConfigSpec.ConfigValue<List<? extends String>> tagFallbackForms;
        public final ModConfigSpec.ConfigValue<List<? extends String>> tagFallbackNamespaces;
        public final ModConfigSpec.ConfigValue<List<? extends String>> oreVariantMultipliers;
        public final ModConfigSpec.BooleanValue giveCreativeNoRecipeItemsOneEmc;
        public final ModConfigSpec.ConfigValue<List<? extends String>> protectedCheapFallbackPatterns;

        /**
         * Tier handles come in three parallel groups (strong, veryStrong, op), each with
         * namespaces, item ids, keywords, a minimum and a maximum fallback value.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> strongNamespaces;
        public final ModConfigSpec.ConfigValue<List<? extends String>> strongItems;
        public final ModConfigSpec.ConfigValue<List<? extends String>> strongKeywords;
        public final ModConfigSpec.LongValue strongMinimumEmc;
        public final ModConfigSpec.LongValue strongMaximumFallbackEmc;
        public final ModConfigSpec.ConfigValue<List<? extends String>> veryStrongNamespaces;
        public final ModConfigSpec.ConfigValue<List<? extends String>> veryStrongItems;
        public final ModConfigSpec.ConfigValue<List<? extends String>> veryStrongKeywords;
        public final ModConfigSpec.LongValue veryStrongMinimumEmc;
        public final ModConfigSpec.LongValue veryStrongMaximumFallbackEmc;
        public final ModConfigSpec.ConfigValue<List<? extends String>> opNamespaces;
        public final ModConfigSpec.ConfigValue<List<? extends String>> opItems;
        public final ModConfigSpec.ConfigValue<List<? extends String>> opKeywords;
        public final ModConfigSpec.LongValue opMinimumEmc;
        public final ModConfigSpec.LongValue opMaximumFallbackEmc;

        /**
         * Handles for the nbt section. Two of them, scanNbtVariants and runNbtPassAfterBasicPass,
         * are separate keys even though the file describes one as an alias of the other.
         */
        public final ModConfigSpec.BooleanValue scanNbtVariants;
        public final ModConfigSpec.BooleanValue runNbtPassAfterBasicPass;
        public final ModConfigSpec.IntValue maxNbtVariantsPerItem;
        public final ModConfigSpec.BooleanValue useNbtMaterialResolvers;
        public final ModConfigSpec.BooleanValue useLiveNbtMaterialResolution;
        public final ModConfigSpec.LongValue liveNbtResolverSeedValue;
        public final ModConfigSpec.ConfigValue<List<? extends String>> nbtMaterialMultipliers;

        /**
         * Defines every entry in file order. Each push(name) opens a section and the matching
         * pop() closes it. A comment() call applies to the next push or define, and passing
         * several strings writes them as separate comment lines.
         */
        Common(ModConfigSpec.Builder b) {
            // The header comment attaches to the general section because it comes before push.
            // Keys defined until the next pop live under general.
            b.comment("AutoEMC - recipe-first EMC generator for items ProjectE leaves unmapped").push("general");
            // Stored at general.enabled with default true.
            enabled = b.comment("Master switch. If false, AutoEMC does nothing.").define("enabled", true);
            // Default false. The setting controls how much per-entry output is logged.
            logAddedItems = b.comment("Log every generated EMC entry. Leave false for large modpacks.").define("logAddedItems", false);
            // Default false, so a saved scan signature is honoured unless this is turned on.
            alwaysRescan = b.comment("Run a fresh AutoEMC scan every server start, ignoring the saved scan signature.").define("alwaysRescan", false);
            // Two comment strings become two comment lines above reloadProjectEAfterWrite in the
            // file.
            reloadProjectEAfterWrite = b.comment(
                    "Automatically run /reload after writing custom_emc.json.",
                    "Default false; restart instead unless your pack reliably reloads all recipes.").define("reloadProjectEAfterWrite", false);
            // Closes general. Without this pop, the progress section would nest inside general,
            // and existing config files would no longer match keys such as progress.itemsPerTick.
            b.pop();

            // A section-level comment placed before push, describing log and chat routing for
            // everything defined in progress.
            b.comment(
                    "Progress messages. Every status message is always written to latest.log.",
                    "With chatNotifications enabled, the same status is also sent to all online players."
            ).push("progress");
            // Default true. Per the section comment, chat is an extra output on top of the log.
            chatNotifications = b.comment("Show AutoEMC start, skip, progress, warning, and completion messages in Minecraft chat.").define("chatNotifications", true);
            // Range 1 to 5000, default 500. For example, 20,000 registry items at 500 per tick
            // take 40 ticks, or 2 seconds at the usual 20 ticks per second, before any adaptive
            // reduction.
            itemsPerTick = b.comment(
                            "How many registry items or recipes AutoEMC processes per server tick.",
                            "Lower values make startup smoother; higher values finish sooner.")
                    .defineInRange("itemsPerTick", 500, 1, 5000);
            // Range 1 to 100, default 5. At 5 a full run reports 20 steps (5%, 10% ... 100%); at
            // 25 it reports 4.
            progressUpdatePercent = b.comment(
                            "Send a progress update every N percent. Use 25 for 25%, 50%, 75%, 100%.",
                            "Only applies in chat when chatVerbosity is set to 2 (verbose).")
                    .defineInRange("progressUpdatePercent", 5, 1, 100);
            // Bounded to the three documented levels, 0 to 2, with 1 as default. Values outside
            // the range are rejected by the spec's range check rather than by this class.
            chatVerbosity = b.comment(
                            "How much detail AutoEMC sends to in-game chat. The full detail is always",
                            "written to latest.log and config/autoemc/autoemc-debug.log regardless of this setting.",
                            "0 = minimal: only start, finish, and warnings/errors.",
                            "1 = normal (default): the above, plus one short update per stage (recommended).",
                            "2 = verbose: everything, including percent progress and every recipe-solving pass.")
                    .defineInRange("chatVerbosity", 1, 0, 2);
            // Default true. Works together with adaptiveBatchTargetMs below, which is only
            // described as applying while this is enabled.
            adaptiveBatchSizing = b.comment("Automatically reduce AutoEMC work per tick when the server is busy, then recover when ticks are healthy.")
                    .define("adaptiveBatchSizing", true);
            // Range 0.25 to 100 ms, default 15.0. A Minecraft server tick is 50 ms at 20 ticks per
            // second, so the default budgets about 30% of a tick.
            adaptiveBatchTargetMs = b.comment("Target AutoEMC work time per server tick when adaptiveBatchSizing is enabled.")
                    .defineInRange("adaptiveBatchTargetMs", 15.0D, 0.25D, 100.0D);
            // Underscored long literal, default one trillion, range 0 to Long.MAX_VALUE. The
            // default equals opMinimumEmc, so by default the warning begins where the op tier
            // minimum begins.
            highEmcWarningThreshold = b.comment(
                            "Write a debug-log warning when AutoEMC generates an EMC value at or above this amount.",
                            "This is only a warning, not a cap. Use 0 to disable.")
                    .defineInRange("highEmcWarningThreshold", 1_000_000_000_000L, 0L, Long.MAX_VALUE);
            // Closes progress before recipeSolving opens at top level.
            b.pop();

            // Section header for recipe solving, written as two comment lines.
            b.comment(
                            "Recipe solving. AutoEMC tries recipes before fallback.",
                            "Only recipes whose ingredients already have EMC can produce a recipe-derived EMC value.")
                    .push("recipeSolving");
            // Default true. This is the switch for recipe-derived values ahead of fallback.
            solveRecipes = b.comment("Calculate missing EMC values from loaded recipes before using fallback.").define("solveRecipes", true);
            // Default true. Per its comment, this runs before recipe solving.
            useMapperFramework = b.comment(
                            "Run AutoEMC's ProjectE-style mapper framework before recipe solving.",
                            "This is where bundled and mod-specific mapper behavior plugs into the solver graph.")
                    .define("useMapperFramework", true);
            // Default true. Three comment strings produce three lines in the file.
            useBundledProjectEMappingConversions = b.comment(
                            "Use bundled ProjectE/ProjectE Integration style conversion mappings as extra recipe edges.",
                            "These are backported from a ProjectE 1.20.1 mapping dump plus ProjectE Integration custom conversions,",
                            "and are applied only when matching items/tags exist.")
                    .define("useBundledProjectEMappingConversions", true);
            // Range 1 to 500, default 25. At least one pass is always allowed, because 0 is
            // outside the range.
            maxRecipePasses = b.comment("Maximum dependency-solving passes.").defineInRange("maxRecipePasses", 25, 1, 500);
            // For example, if an ingredient tag matches items priced 8 and 64, false prices that
            // ingredient at 8 and true prices it at 64. Default false.
            allowRecipeValueIncrease = b.comment(
                            "For recipe ingredients with multiple matching items: true uses the highest known EMC;",
                            "false uses the lowest known EMC. False is generally safer.")
                    .define("allowRecipeValueIncrease", false);
            // Range 0 to 1,000,000, default 50. With the default, a run that loads 49 usable
            // recipes skips normal fallback, while 50 or more lets it run; 0 turns the guard off.
            minimumUsableRecipesBeforeFallback = b.comment(
                            "Safety guard: if fewer recipes than this load, normal fallback does not run.",
                            "Set to 0 to disable this guard.")
                    .defineInRange("minimumUsableRecipesBeforeFallback", 50, 0, 1_000_000);
            // Range 1.0 to 1,000,000, default 1.1. For example, recipe-derived 1000 and current
            // 1100 gives a ratio of exactly 1.1 and gets full detail; current 1050 (ratio 1.05)
            // does not qualify on ratio alone.
            consistencyWarnMinRatio = b.comment(
                            "Only write full EMC-CONSISTENCY detail when current EMC is at least this many",
                            "times higher than the recipe-derived EMC. Smaller mismatches are counted in",
                            "the scan summary without flooding the debug log.")
                    .defineInRange("consistencyWarnMinRatio", 1.1D, 1.0D, 1_000_000.0D);
            // Default 1000, range 0 to Long.MAX_VALUE. Continuing the example, current 1050
            // against recipe 1000 is a delta of 50, below 1000, so it is only counted. Current
            // 2500 against 2400 has a ratio near 1.04 but no large delta either; current 5000
            // against 3500 qualifies on both.
            consistencyWarnMinAbsoluteDelta = b.comment(
                            "Also write full EMC-CONSISTENCY detail when current EMC exceeds recipe-derived EMC",
                            "by at least this many EMC, even if the ratio is small. Set to 0 to log every",
                            "positive mismatch by absolute delta.")
                    .defineInRange("consistencyWarnMinAbsoluteDelta", 1000L, 0L, Long.MAX_VALUE);
            // Range 1.0 to Double.MAX_VALUE, default 1.15. For example, a last generated value of
            // 1000 and a live value of 1120 fall within 15%.
            ownershipSmallDifferenceRatio = b.comment(
                            "How close a live ProjectE value can be to AutoEMC's last generated value before AutoEMC releases ownership.",
                            "Example: 1.15 means differences within 15% are treated as normal noise or manual adjustment.")
                    .defineInRange("ownershipSmallDifferenceRatio", 1.15D, 1.0D, Double.MAX_VALUE);
            // Default 1,000,000, minimum 1. A previous value of 500,000 is below the default, so
            // large-drop protection does not apply to it at all.
            largeDropProtectionThreshold = b.comment(
                            "Previous AutoEMC value must be at least this high before large-drop protection can block a lower recompute.",
                            "This prevents tiny normal corrections from being quarantined.")
                    .defineInRange("largeDropProtectionThreshold", 1_000_000L, 1L, Long.MAX_VALUE);
            // Range 1.0 to Double.MAX_VALUE, default 50. For example, with previous 10,000,000
            // (above the threshold) and a recompute of 150,000, the drop is about 66.7x, which
            // exceeds 50 and keeps the old value; a recompute of 250,000 is exactly 40x and
            // passes.
            maxAllowedDropRatio = b.comment(
                            "Maximum allowed drop for an AutoEMC-owned value before the old value is kept instead.",
                            "Example: 50 means a recompute more than 50x lower than the previous value is blocked and reported.")
                    .defineInRange("maxAllowedDropRatio", 50.0D, 1.0D, Double.MAX_VALUE);
            // Closes recipeSolving.
            b.pop();

            // Opens normalFallback. The header says this path is the last resort after ProjectE
            // values and recipe solving.
            b.comment(
                            "Normal fallback. This is used only when ProjectE and recipe solving both fail.")
                    .push("normalFallback");
            // Default true. This is the switch for giving still-unpriced items a fallback value.
            useFallbackForUnsolvable = b.comment("Give items that still cannot be recipe-priced a fallback EMC value. Enabled by default.")
                    .define("useFallbackForUnsolvable", true);
            // Default true. Per its comment, seeding is limited to missing items that are not the
            // output of any loaded recipe, and recipe solving then runs again.
            seedFallbackMaterialsForRecipes = b.comment(
                            "Use fallback EMC only for missing items with no loaded recipe output, then run recipe solving again.",
                            "This lets smelting, smithing, crafting, stonecutting, blasting, smoking, campfire,",
                            "and compatible custom recipes build sensible values from raw/source materials.")
                    .define("seedFallbackMaterialsForRecipes", true);
            postFallbackRecipeUpgrade = b.comment(
                            "After final fallback values are assigned, reprice each fallback output from every loaded recipe.",
                            "Only raises a fallback value; it never changes an existing ProjectE value or lowers EMC.",
                            "Example: eight 64-EMC shards craft into a 512-EMC block.")
                    .define("postFallbackRecipeUpgrade", true);
            // The four rarity bases have no comment() call, so they appear in the file without
            // descriptions. Defaults are 8, 64, 512 and 4096, each eight times the one before. The
            // L suffix selects the LongValue overload, and a lower bound of 0 allows a zero base.
            commonBase = b.defineInRange("commonBase", 8L, 0L, Long.MAX_VALUE);
            uncommonBase = b.defineInRange("uncommonBase", 64L, 0L, Long.MAX_VALUE);
            rareBase = b.defineInRange("rareBase", 512L, 0L, Long.MAX_VALUE);
            epicBase = b.defineInRange("epicBase", 4096L, 0L, Long.MAX_VALUE);
            // Range 0 to 1000, default 4.0. A value of 0 is allowed by the range.
            unstackableMultiplier = b.comment("Multiplier for items with max stack size 1.").defineInRange("unstackableMultiplier", 4.0D, 0.0D, 1000.0D);
            // Range 0 to 1000, default 2.0.
            lowStackMultiplier = b.comment("Multiplier for items that stack below lowStackThreshold but above 1.").defineInRange("lowStackMultiplier", 2.0D, 0.0D, 1000.0D);
            // Range 1 to 64, default 16. The upper bound matches the largest normal stack size in
            // Minecraft.
            lowStackThreshold = b.comment("Maximum stack size that receives lowStackMultiplier.").defineInRange("lowStackThreshold", 16, 1, 64);
            // Range 0 to 1000, default 0.75 EMC per durability point. For example, 250 durability
            // corresponds to 187.5 before any rounding done by the consumer.
            durabilityPerPoint = b.comment("Fallback EMC added per point of max durability.").defineInRange("durabilityPerPoint", 0.75D, 0.0D, 1000.0D);
            // The lower bound of 1 means this setting can never allow a zero floor.
            minimumEmc = b.comment("Lowest possible normal fallback value.").defineInRange("minimumEmc", 1L, 1L, Long.MAX_VALUE);
            // Default true. Per its comment, tag lookup comes before the rarity bases above.
            useForgeTagFallback = b.comment(
                            "Use Forge item tags before rarity fallback for unknown source materials.",
                            "This keeps tagged modded ores/gems/ingots/dusts from collapsing to the same value as dirt.")
                    .define("useForgeTagFallback", true);
            // Default true. Per its comment, baselines are applied before recipe solving and
            // before generic tag values.
            useProjectEIntegrationBaselines = b.comment(
                            "Use bundled values harvested from ProjectE Integration/ProjectE defaults as recipe-solving anchors.",
                            "These entries seed missing items before recipe solving, and still act as fallback before generic tag values.")
                    .define("useProjectEIntegrationBaselines", true);
            // Each element only has to be a String, so an entry without =value still passes here.
            // Most defaults use the #forge namespace, which relies on the remapping described in
            // the comment.
            projectEIntegrationBaselines = b.comment(
                            "ProjectE Integration style baseline values. Format: item_or_#tag=value.",
                            "Examples: allthemodium:allthemodium_ingot=122800 or #c:ingots/zinc=128.",
                            "Legacy #forge tags are automatically interpreted as #c tags on 1.21.1.")
                    .defineList("projectEIntegrationBaselines", defaultProjectEIntegrationBaselines(), o -> o instanceof String);
            // Each alias needs its own entry; the defaults already pair sulfur/sulphur,
            // aluminum/aluminium and chrome/chromium with equal values.
            tagFallbackMaterials = b.comment(
                            "Material values used with common tags like c:ores/tin, c:ingots/copper, c:gems/diamond.",
                            "Format: material=value. Add aliases as separate entries, e.g. aluminium=256 and aluminum=256.")
                    .defineList("tagFallbackMaterials", defaultTagFallbackMaterials(), o -> o instanceof String);
            // Values are multipliers on a material value. For example, iron=256 with
            // storage_blocks=9.0 gives 2304, and with nuggets=0.111111 gives about 28.44.
            tagFallbackForms = b.comment(
                            "Form multipliers used with Forge material tags.",
                            "Format: tag_folder=multiplier. Examples: storage_blocks=9, nuggets=0.111111, gears=4.")
                    .defineList("tagFallbackForms", defaultTagFallbackForms(), o -> o instanceof String);
            // Defaults to three namespaces, with c first.
            tagFallbackNamespaces = b.comment(
                            "Tag namespaces accepted by material fallback.",
                            "Common c tags are the normal path, but some mods expose useful material tags under their own namespace.")
                    .defineList("tagFallbackNamespaces", defaultTagFallbackNamespaces(), o -> o instanceof String);
            // Fragments are matched against item ids. For example, deepslate_=1.25 turns a 256 ore
            // value into 320 and end_=2.0 turns it into 512.
            oreVariantMultipliers = b.comment(
                            "Extra multipliers for ore item ids when tag fallback prices an ore.",
                            "This is a rarity/progression heuristic, not exact worldgen math.",
                            "Format: item_id_fragment=multiplier. Examples: nether_=1.5, end_=2.0, deepslate_=1.25.")
                    .defineList("oreVariantMultipliers", defaultOreVariantMultipliers(), o -> o instanceof String);
            // Default true. When false, the items in that bucket are left without a value.
            giveCreativeNoRecipeItemsOneEmc = b.comment(
                            "Give creative/no-recipe items exactly 1 EMC.",
                            "This applies only to items AutoEMC's creative-no-recipe safety bucket would price at 1 EMC.",
                            "Turn this off to leave those items unpriced instead.")
                    .define("giveCreativeNoRecipeItemsOneEmc", true);
            // A fragment containing a colon can only match across the namespace/path boundary. It
            // therefore requires both the end of the namespace and the start of the path, which
            // makes such entries much narrower than creative or infinity.
            protectedCheapFallbackPatterns = b.comment(
                            "Item id fragments that must never receive cheap rarity/tag fallback.",
                            "Use this for creative, infinite, or endgame-cycle items. NBT variants for these ids are only written when a material resolver prices them.",
                            "Matching is case-insensitive substring matching against the normalized item id.")
                    .defineList("protectedCheapFallbackPatterns", defaultProtectedCheapFallbackPatterns(), o -> o instanceof String);
            // Closes normalFallback.
            b.pop();

            // Tier defaults form adjacent bands: strong runs from 1,000,000 to 999,999,999,
            // veryStrong from 1,000,000,000 to 999,999,999,999, and op from 1,000,000,000,000
            // upward. Each maximum is one below the next tier's minimum.
            b.comment("Progression tiers. Higher tiers override lower tiers and keep powerful items out of cheap fallback ranges.").push("progressionTiers");
            // No comment() calls in this section, so the tier keys appear bare in the file.
            // Namespace, item and keyword lists are each type-checked only as Strings.
            strongNamespaces = b.defineList("strongNamespaces", new ArrayList<>(Arrays.asList("allthemodium")), o -> o instanceof String);
            // Four exact item ids, given in namespace:path form.
            strongItems = b.defineList("strongItems", new ArrayList<>(Arrays.asList("allthemodium:allthemodium_helmet", "allthemodium:allthemodium_chestplate", "allthemodium:allthemodium_leggings", "allthemodium:allthemodium_boots")), o -> o instanceof String);
            // Default keywords for the strong tier. One of them repeats the namespace listed in
            // strongNamespaces.
            strongKeywords = b.defineList("strongKeywords", new ArrayList<>(Arrays.asList("allthemodium", "wyvern")), o -> o instanceof String);
            // Minimum 1, default 1,000,000.
            strongMinimumEmc = b.defineInRange("strongMinimumEmc", 1_000_000L, 1L, Long.MAX_VALUE);
            // Default 999,999,999, one below veryStrongMinimumEmc.
            strongMaximumFallbackEmc = b.defineInRange("strongMaximumFallbackEmc", 999_999_999L, 1L, Long.MAX_VALUE);
            // Empty by default, like veryStrongItems, so this tier's defaults match on keywords
            // only.
            veryStrongNamespaces = b.defineList("veryStrongNamespaces", new ArrayList<>(), o -> o instanceof String);
            veryStrongItems = b.defineList("veryStrongItems", new ArrayList<>(), o -> o instanceof String);
            // Default keywords for the veryStrong tier.
            veryStrongKeywords = b.defineList("veryStrongKeywords", new ArrayList<>(Arrays.asList("vibranium", "draconic", "draconium", "awakened")), o -> o instanceof String);
            // Default 1,000,000,000, which is also the value of the second-highest entry in
            // defaultTagFallbackMaterials.
            veryStrongMinimumEmc = b.defineInRange("veryStrongMinimumEmc", 1_000_000_000L, 1L, Long.MAX_VALUE);
            // Default 999,999,999,999, one below opMinimumEmc.
            veryStrongMaximumFallbackEmc = b.defineInRange("veryStrongMaximumFallbackEmc", 999_999_999_999L, 1L, Long.MAX_VALUE);
            // Empty by default, like opItems; the op tier's defaults rely on keywords.
            opNamespaces = b.defineList("opNamespaces", new ArrayList<>(), o -> o instanceof String);
            opItems = b.defineList("opItems", new ArrayList<>(), o -> o instanceof String);
            // The op tier has the longest default keyword list, nine entries. Several are prefixes
            // of others in the same list.
            opKeywords = b.defineList("opKeywords", new ArrayList<>(Arrays.asList("chaos", "chaotic", "chaot", "infin", "inifin", "infiniet", "creative", "creativ", "unobtainium")), o -> o instanceof String);
            // Default 1,000,000,000,000, matching both highEmcWarningThreshold and the highest
            // entry in defaultTagFallbackMaterials.
            opMinimumEmc = b.defineInRange("opMinimumEmc", 1_000_000_000_000L, 1L, Long.MAX_VALUE);
            // Default 9,000,000,000,000,000, which is still below Long.MAX_VALUE, roughly 9.22 x
            // 10^18.
            opMaximumFallbackEmc = b.defineInRange("opMaximumFallbackEmc", 9_000_000_000_000_000L, 1L, Long.MAX_VALUE);
            // Closes progressionTiers.
            b.pop();

            // Opens the nbt section, with its header written as two comment lines.
            b.comment(
                            "Optional NBT fallback pass. Recipe solving uses normal item IDs.",
                            "NBT scanning uses variants exposed by each item's creative tab listing.")
                    .push("nbt");
            // Default false, so the NBT pass is off unless enabled here or through the legacy key.
            scanNbtVariants = b.comment("Include NBT-distinct fallback entries such as potions, enchanted books, and material-tagged items.").define("scanNbtVariants", false);
            // Defined as its own key with its own default of false. The spec does not link the two
            // keys, so both stay in the file.
            runNbtPassAfterBasicPass = b.comment("Legacy alias for scanNbtVariants. Kept for old configs; prefer scanNbtVariants.").define("runNbtPassAfterBasicPass", false);
            // Range 1 to 4096, default 64, so at least one variant per item id can always be
            // written.
            maxNbtVariantsPerItem = b.comment(
                            "Maximum creative-tab NBT variants AutoEMC will write for one item id.",
                            "Prevents buggy or combinatorial item variant lists from bloating custom_emc.json.")
                    .defineInRange("maxNbtVariantsPerItem", 64, 1, 4096);
            // Default true. Per its comment, resolvers run ahead of plain tag and rarity fallback.
            useNbtMaterialResolvers = b.comment(
                            "Use mod-specific NBT material resolvers before plain tag/rarity fallback.",
                            "This lets one item id with material NBT, such as Avaritia singularities, get material-specific EMC.")
                    .define("useNbtMaterialResolvers", true);
            // Default true. This is the switch for registering with the live processor.
            useLiveNbtMaterialResolution = b.comment(
                            "Register AutoEMC's NBT material resolvers with ProjectE's live NBT value processor.",
                            "This lets supported tagged stacks resolve on demand when ProjectE asks for their EMC.")
                    .define("useLiveNbtMaterialResolution", true);
            // Minimum 1, default 1, so the seeded base value is never zero.
            liveNbtResolverSeedValue = b.comment(
                            "Tiny base EMC value seeded for supported NBT material item ids so ProjectE calls the live NBT processor.",
                            "The live processor replaces this value for tagged stacks and does not override higher exact values.")
                    .defineInRange("liveNbtResolverSeedValue", 1L, 1L, Long.MAX_VALUE);
            // Entries use the resolver_id=multiplier form and are only type-checked here.
            nbtMaterialMultipliers = b.comment(
                            "NBT material resolver multipliers. Format: resolver_id=multiplier.",
                            "Example: avaritia_singularity=512 prices singularities as 512 of the resolved material.")
                    .defineList("nbtMaterialMultipliers", defaultNbtMaterialMultipliers(), o -> o instanceof String);
            // Closes nbt. With this pop, all six pushes in the constructor are matched.
            b.pop();
        }

        /**
         * Builds the default material list as a new mutable ArrayList on each call. Aliases share
         * values, for example sulfur and sulphur at 128. The two largest entries equal
         * veryStrongMinimumEmc (1,000,000,000) and opMinimumEmc (1,000,000,000,000).
         */
        private static List<String> defaultTagFallbackMaterials() {
            return new ArrayList<>(Arrays.asList(
                    "charcoal=32", "coal=128", "sulfur=128", "sulphur=128", "niter=128", "saltpeter=128", "apatite=256", "quartz=256", "certus_quartz=256", "charged_certus_quartz=512", "fluix=512", "fluorite=256",
                    "copper=85", "tin=256", "zinc=256", "aluminum=256", "aluminium=256", "bauxite=256", "lead=512", "silver=512", "nickel=1024", "ferrous=1024", "osmium=1024", "iesnium=4096",
                    "iron=256", "gold=2048", "lapis=864", "redstone=64", "glowstone=384", "diamond=8192", "emerald=8192", "netherite=16384",
                    "steel=512", "bronze=384", "brass=384", "electrum=1280", "invar=768", "constantan=768", "signalum=2048", "lumium=2048", "enderium=4096", "uranium=4096", "yellorium=4096", "cyanite=2048",
                    "platinum=4096", "iridium=8192", "titanium=4096", "tungsten=8192", "tungstensteel=8192", "chrome=4096", "chromium=4096", "cobalt=2048", "ardite=2048", "manyullyn=4096", "mithril=4096", "orichalcum=4096", "adamantite=8192",
                    "cinnabar=512", "ruby=4096", "sapphire=4096", "peridot=4096", "topaz=4096", "amethyst=4096", "carnelian=4096", "malachite=4096", "moonstone=4096", "onyx=4096", "aquamarine=4096", "mana=4096",
                    "bitumen=128", "prosperity=512", "inferium=512", "prudentium=2048", "tertium=8192", "imperium=32768", "supremium=131072", "insanium=524288",
                    "draconium=2048", "awakened_draconium=262144", "allthemodium=122800", "vibranium=1000000000", "unobtainium=1000000000000"));
        }

        /**
         * Builds the default baseline list. Keys starting with # are tags and the rest are item
         * ids. Some tag entries disagree with tagFallbackMaterials, for example zinc ingots at 128
         * here against zinc=256 there, and emerald gems at 16384 here against emerald=8192. Per
         * the baselines comment, baselines are consulted before generic tag values.
         */
        private static List<String> defaultProjectEIntegrationBaselines() {
            return new ArrayList<>(Arrays.asList(
                    "#actuallyadditions:coffee_beans=4", "#ars_nouveau:shady_wizard_fruits=64", "#bloodmagic:crystals/demon=512",
                    "#forge:bones/dragon=156", "#forge:bones/wither=156", "#forge:crops=16", "#forge:crops/beetroot=64", "#forge:crops/cabbage=32",
                    "#forge:crops/carrot=64", "#forge:crops/grain=1", "#forge:crops/nether_wart=24", "#forge:crops/onion=32", "#forge:crops/potato=64",
                    "#forge:crops/rice=1", "#forge:crops/tomato=32", "#forge:crops/wheat=24", "#forge:dusts/draconium=2048", "#forge:dusts/glowstone=384",
                    "#forge:dusts/nitrate=8", "#forge:dusts/redstone=64", "#forge:dusts/sulfur=8", "#forge:dusts/wood=1", "#forge:fiber_hemp=4",
                    "#forge:gems/amethyst=32", "#forge:gems/aquamarine=128", "#forge:gems/black_quartz=16", "#forge:gems/diamond=8192", "#forge:gems/emerald=16384",
                    "#forge:gems/peridot=2048", "#forge:gems/quartz=256", "#forge:gems/ruby=2048", "#forge:gems/sapphire=2048", "#forge:heart=262144",
                    "#forge:ingots/aluminium=256", "#forge:ingots/chromium=256", "#forge:ingots/cobalt=412", "#forge:ingots/gallium=256", "#forge:ingots/hop_graphite=12",
                    "#forge:ingots/iesnium=512", "#forge:ingots/iridium=4096", "#forge:ingots/iron=256", "#forge:ingots/magnesium=256", "#forge:ingots/manganese=256",
                    "#forge:ingots/thallium=256", "#forge:ingots/titanium=256", "#forge:ingots/tungsten=356", "#forge:ingots/uranium=4096", "#forge:ingots/zinc=128",
                    "#forge:marble=32", "#forge:nether_stars=139264", "#forge:pumpkins/normal=144", "#forge:rawfish=64", "#forge:rawfish/rawtofishitem=64",
                    "#forge:rawmeats/rawtofishitem=64", "#forge:rods/blaze=1536", "#forge:rods/breeze=2304", "#forge:rods/wooden=4", "#forge:salt=1",
                    "#forge:salt/salt=1", "#forge:scales/dragon=512", "#forge:scales/sea_serpent=256", "#forge:seeds=16", "#forge:seeds/beetroot=16",
                    "#forge:seeds/wheat=16", "#forge:water/freshwater=1", "#iceandfire:bones/dragon=156", "#iceandfire:bones/wither=156",
                    "#iceandfire:dragon_skulls=624", "#iceandfire:mob_skulls=320", "#iceandfire:myrmex_harvestables=32", "#iceandfire:scales/dragon=512",
                    "#iceandfire:scales/sea_serpent=256", "#minecraft:creeper_drop_music_discs=2048", "#minecraft:decorated_pot_sherds=216", "#minecraft:foods/milk=16",
                    "#minecraft:leaves=1", "#minecraft:logs=32", "#minecraft:planks=8", "#minecraft:saplings=32", "#minecraft:small_flowers=16",
                    "#minecraft:tall_flowers=32", "#minecraft:wool=48", "actuallyadditions:bats_wing=16", "actuallyadditions:canola=4",
                    "ae2:certus_quartz_crystal=256", "ae2:sky_stone_block=16", "alexscaves:galena=4", "alexscaves:raw_azure_neodymium=32",
                    "alexscaves:raw_scarlet_neodymium=32", "allthemodium:allthemodium_ingot=122800", "allthemodium:allthemodium_upgrade_smithing_template=24000",
                    "allthemodium:ancient_cavevines_plant=16", "allthemodium:ancient_dirt=8", "allthemodium:ancient_grass=8", "allthemodium:ancient_podzol=8",
                    "allthemodium:ancient_soulberries=16", "allthemodium:ancient_stone=8", "allthemodium:piglich_heart=1024", "allthemodium:unobtainium_ingot=491200",
                    "allthemodium:unobtainium_upgrade_smithing_template=96000", "allthemodium:vibranium_ingot=245600", "allthemodium:vibranium_upgrade_smithing_template=48000",
                    "appliedenergistics2:certus_quartz_crystal=256", "appliedenergistics2:singularity=256000", "ars_nouveau:experience_gem=16", "ars_nouveau:whirlisprig_shards=16",
                    "ars_nouveau:wilden_horn=96", "ars_nouveau:wilden_spike=64", "ars_nouveau:wilden_tribute=96", "ars_nouveau:wilden_wing=72", "ars_nouveau:wixie_shards=32",
                    "astralsorcery:celestial_crystal=512", "astralsorcery:marble_raw=32", "astralsorcery:rock_crystal=256", "avaritia:blaze_cube=30568",
                    "avaritia:neutron_pile=512", "avaritia:neutronium_pile=512", "bloodmagic:weakbloodshard=256", "blue_skies:aquatic_arc=96", "blue_skies:azulfo_horn=24",
                    "blue_skies:black_brewberry=32", "blue_skies:brewberry=32", "blue_skies:bug_guts=1", "blue_skies:carabeef=64", "blue_skies:charscale_moki=64",
                    "blue_skies:cherry=16", "blue_skies:crescent_fruit=32", "blue_skies:diopside_gem=96", "blue_skies:fox_pelt=8", "blue_skies:grittle_flatfish=64",
                    "blue_skies:horizofin_tunid=64", "blue_skies:monitor_tail=64", "blue_skies:moonstone_shard=96", "blue_skies:municipal_monkfish=64", "blue_skies:pearl=128",
                    "blue_skies:pink_brewberry=32", "blue_skies:pyrope_gem=96", "blue_skies:raw_aquite=128", "blue_skies:raw_charoite=128", "blue_skies:raw_falsite=128",
                    "blue_skies:raw_horizonite=128", "blue_skies:raw_ventium=128", "blue_skies:snowcap_pinhead=1", "blue_skies:soul_fragment=156", "blue_skies:venison=64",
                    "botania:ender_air_bottle=1024", "botania:life_essence=256", "botania:living_root=1", "botania:pebble=1", "create:bar_of_chocolate=32",
                    "draconicevolution:chaos_shard=4096000", "draconicevolution:dragon_heart=262144", "elementalcraft:air_shard=8", "elementalcraft:earth_shard=8",
                    "elementalcraft:fire_shard=8", "elementalcraft:inert_crystal=8", "elementalcraft:water_shard=8", "enderio:enderman_head=2048",
                    "enderio:grains_of_infinity=4", "enderio:suspicious_seed=8", "endless:blaze_cube=30568", "endless:neutronium_pile=512", "evilcraft:dark_gem=64",
                    "evilcraft:ender_tear=1024", "evilcraft:poison_sac=16", "evilcraft:vengeance_essence=512", "evilcraft:werewolf_bone=144", "farmersdelight:brown_mushroom_colony=32",
                    "farmersdelight:ham=64", "farmersdelight:red_mushroom_colony=32", "farmersdelight:rice_panicle=1", "farmersdelight:straw=1", "iceandfire:cyclops_eye=96",
                    "iceandfire:dread_shard=144", "iceandfire:fire_dragon_blood=256", "iceandfire:hippocampus_fin=512", "iceandfire:hippogryph_talon=128", "iceandfire:ice_dragon_blood=256",
                    "iceandfire:lightning_dragon_blood=256", "iceandfire:pixie_dust=1", "iceandfire:pixie_wings=1", "iceandfire:shiny_scales=512", "iceandfire:siren_tear=768",
                    "immersiveengineering:slag=8", "industrialforegoing:dryrubber=12", "industrialforegoing:pink_slime=16", "industrialforegoing:tinydryrubber=1",
                    "industrialupgrade:crafting_elements/crafting_290_element=8", "industrialupgrade:crafting_elements/crafting_448_element=8", "industrialupgrade:itemdust/calcium_fluoride_dust=16",
                    "industrialupgrade:itemdust/calcium_sulfate_dust=16", "industrialupgrade:itemingots/adamantium=256", "industrialupgrade:itemingots/arsenic=256",
                    "industrialupgrade:itemingots/barium=256", "industrialupgrade:itemingots/bismuth=256", "industrialupgrade:itemingots/bloodstone=256",
                    "industrialupgrade:itemingots/cadmium=256", "industrialupgrade:itemingots/draconid=256", "industrialupgrade:itemingots/gadolinium=256",
                    "industrialupgrade:itemingots/germanium_ingot=256", "industrialupgrade:itemingots/meteoric_iron=256", "industrialupgrade:itemingots/mikhail_ingot=256",
                    "industrialupgrade:itemingots/mithril=256", "industrialupgrade:itemingots/molybdenum=256", "industrialupgrade:itemingots/orichalcum=256",
                    "industrialupgrade:itemingots/polonium=256", "industrialupgrade:itemingots/strontium=256", "industrialupgrade:itemingots/tantalum=256",
                    "industrialupgrade:itemingots/vanadium_ingot=256", "industrialupgrade:itemingots/yttrium=256", "industrialupgrade:itemingots/zirconium=256",
                    "industrialupgrade:nuclearresource/americium_dust=4192", "industrialupgrade:nuclearresource/curium_dust=4192", "industrialupgrade:nuclearresource/neptunium_dust=4192",
                    "industrialupgrade:nuclearresource/thorium_shard=465", "industrialupgrade:nuclearresource/unprocessed_radioactive_uranium=4192",
                    "industrialupgrade:spacecobblestone/ariel_cobblestone=16", "industrialupgrade:spacecobblestone/asteroids_cobblestone=16", "industrialupgrade:spacecobblestone/callisto_cobblestone=16",
                    "industrialupgrade:spacecobblestone/ceres_cobblestone=16", "industrialupgrade:spacecobblestone/charon_cobblestone=16", "industrialupgrade:spacecobblestone/deimos_cobblestone=16",
                    "industrialupgrade:spacecobblestone/dione_cobblestone=16", "industrialupgrade:spacecobblestone/enceladus_cobblestone=16", "industrialupgrade:spacecobblestone/eris_cobblestone=16",
                    "industrialupgrade:spacecobblestone/europe_cobblestone=16", "industrialupgrade:spacecobblestone/ganymede_cobblestone=16", "industrialupgrade:spacecobblestone/haumea_cobblestone=16",
                    "industrialupgrade:spacecobblestone/io_cobblestone=16", "industrialupgrade:spacecobblestone/makemake_cobblestone=16", "industrialupgrade:spacecobblestone/mars_cobblestone=16",
                    "industrialupgrade:spacecobblestone/mercury_cobblestone=16", "industrialupgrade:spacecobblestone1/mimas_cobblestone=16", "industrialupgrade:spacecobblestone1/miranda_cobblestone=16",
                    "industrialupgrade:spacecobblestone1/moon_cobblestone=16", "industrialupgrade:spacecobblestone1/oberon_cobblestone=16", "industrialupgrade:spacecobblestone1/phobos_cobblestone=16",
                    "industrialupgrade:spacecobblestone1/pluto_cobblestone=16", "industrialupgrade:spacecobblestone1/proteus_cobblestone=16", "industrialupgrade:spacecobblestone1/rhea_cobblestone=16",
                    "industrialupgrade:spacecobblestone1/tethys_cobblestone=16", "industrialupgrade:spacecobblestone1/titan_cobblestone=16", "industrialupgrade:spacecobblestone1/titania_cobblestone=16",
                    "industrialupgrade:spacecobblestone1/triton_cobblestone=16", "industrialupgrade:spacecobblestone1/umbriel_cobblestone=16", "industrialupgrade:spacecobblestone1/venus_cobblestone=16",
                    "mana-and-artifice:vinteum_dust=32", "megamanarmormod:ceratanium=16000", "minecraft:andesite=16", "minecraft:apple=128", "minecraft:armadillo_scute=48",
                    "minecraft:bamboo=32", "minecraft:basalt=4", "minecraft:beef=64", "minecraft:big_dripleaf=32", "minecraft:blackstone=4",
                    "minecraft:bolt_armor_trim_smithing_template=10176", "minecraft:bone=144", "minecraft:brain_coral=16", "minecraft:brain_coral_block=64",
                    "minecraft:brain_coral_fan=16", "minecraft:brown_mushroom=32", "minecraft:bubble_coral=16", "minecraft:bubble_coral_block=64", "minecraft:bubble_coral_fan=16",
                    "minecraft:cactus=8", "minecraft:calcite=32", "minecraft:chicken=64", "minecraft:chorus_flower=96", "minecraft:chorus_fruit=192", "minecraft:chorus_plant=64",
                    "minecraft:clay_ball=16", "minecraft:coal=128", "minecraft:coast_armor_trim_smithing_template=12271", "minecraft:cobbled_deepslate=2", "minecraft:cobblestone=1",
                    "minecraft:cobweb=12", "minecraft:cocoa_beans=64", "minecraft:cod=64", "minecraft:creeper_head=256", "minecraft:crimson_fungus=32", "minecraft:crimson_roots=1",
                    "minecraft:crying_obsidian=768", "minecraft:dead_brain_coral=1", "minecraft:dead_brain_coral_block=4", "minecraft:dead_brain_coral_fan=1",
                    "minecraft:dead_bubble_coral=1", "minecraft:dead_bubble_coral_block=4", "minecraft:dead_bubble_coral_fan=1", "minecraft:dead_bush=1",
                    "minecraft:dead_fire_coral=1", "minecraft:dead_fire_coral_block=4", "minecraft:dead_fire_coral_fan=1", "minecraft:dead_horn_coral=1",
                    "minecraft:dead_horn_coral_block=4", "minecraft:dead_horn_coral_fan=1", "minecraft:dead_tube_coral=1", "minecraft:dead_tube_coral_block=4",
                    "minecraft:dead_tube_coral_fan=1", "minecraft:diorite=16", "minecraft:dirt=1", "minecraft:disc_fragment_5=192", "minecraft:dragon_egg=262144",
                    "minecraft:dune_armor_trim_smithing_template=53898", "minecraft:echo_shard=192", "minecraft:egg=32", "minecraft:end_stone=1",
                    "minecraft:ender_pearl=1024", "minecraft:eye_armor_trim_smithing_template=23017", "minecraft:feather=48", "minecraft:fern=1",
                    "minecraft:filled_map=1472", "minecraft:fire_coral=16", "minecraft:fire_coral_block=64", "minecraft:fire_coral_fan=16", "minecraft:flint=4",
                    "minecraft:flow_armor_trim_smithing_template=30528", "minecraft:flow_banner_pattern=20480", "minecraft:ghast_tear=4096", "minecraft:glow_berries=16",
                    "minecraft:glow_lichen=8", "minecraft:goat_horn=192", "minecraft:granite=16", "minecraft:gravel=4", "minecraft:gunpowder=192",
                    "minecraft:guster_banner_pattern=12224", "minecraft:heart_of_the_sea=32768", "minecraft:heavy_core=40960", "minecraft:honey_bottle=48",
                    "minecraft:horn_coral=16", "minecraft:horn_coral_block=64", "minecraft:horn_coral_fan=16", "minecraft:host_armor_trim_smithing_template=10176",
                    "minecraft:ice=1", "minecraft:ink_sac=16", "minecraft:kelp=1", "minecraft:lapis_lazuli=864", "minecraft:large_fern=1", "minecraft:lily_pad=16",
                    "minecraft:magma_block=128", "minecraft:mangrove_roots=4", "minecraft:melon_slice=16", "minecraft:moss_block=12", "minecraft:music_disc_creator=40960",
                    "minecraft:music_disc_creator_music_box=8192", "minecraft:music_disc_otherside=6144", "minecraft:music_disc_pigstep=8192", "minecraft:music_disc_precipice=12224",
                    "minecraft:music_disc_relic=10176", "minecraft:mutton=64", "minecraft:name_tag=192", "minecraft:nautilus_shell=1024", "minecraft:nether_sprouts=1",
                    "minecraft:netherite_scrap=12288", "minecraft:netherite_upgrade_smithing_template=7497", "minecraft:netherrack=1", "minecraft:obsidian=64",
                    "minecraft:phantom_membrane=192", "minecraft:piglin_banner_pattern=512", "minecraft:piglin_head=256", "minecraft:pink_petals=4", "minecraft:pointed_dripstone=16",
                    "minecraft:poisonous_potato=64", "minecraft:porkchop=64", "minecraft:prismarine_crystals=512", "minecraft:prismarine_shard=256", "minecraft:pufferfish=64",
                    "minecraft:rabbit=64", "minecraft:rabbit_foot=128", "minecraft:rabbit_hide=16", "minecraft:raiser_armor_trim_smithing_template=10176", "minecraft:red_mushroom=32",
                    "minecraft:red_sand=1", "minecraft:rib_armor_trim_smithing_template=10310", "minecraft:rotten_flesh=32", "minecraft:saddle=192", "minecraft:salmon=64",
                    "minecraft:sand=1", "minecraft:sculk_catalyst=8040", "minecraft:sculk_vein=4", "minecraft:sea_pickle=16", "minecraft:seagrass=1",
                    "minecraft:sentry_armor_trim_smithing_template=57345", "minecraft:shaper_armor_trim_smithing_template=10176", "minecraft:short_grass=1",
                    "minecraft:shulker_shell=2048", "minecraft:silence_armor_trim_smithing_template=39465", "minecraft:skeleton_skull=256", "minecraft:slime_ball=32",
                    "minecraft:small_dripleaf=24", "minecraft:sniffer_egg=2048", "minecraft:snout_armor_trim_smithing_template=7533", "minecraft:snow=1", "minecraft:snowball=1",
                    "minecraft:soul_sand=49", "minecraft:spider_eye=128", "minecraft:spire_armor_trim_smithing_template=18588", "minecraft:sponge=128", "minecraft:spore_blossom=64",
                    "minecraft:string=12", "minecraft:sugar_cane=32", "minecraft:sweet_berries=16", "minecraft:tall_grass=1", "minecraft:tide_armor_trim_smithing_template=22116",
                    "minecraft:totem_of_undying=1000", "minecraft:trident=16398", "minecraft:tropical_fish=64", "minecraft:tube_coral=16", "minecraft:tube_coral_block=64",
                    "minecraft:tube_coral_fan=16", "minecraft:tuff=4", "minecraft:turtle_egg=192", "minecraft:turtle_scute=96", "minecraft:twisting_vines=8",
                    "minecraft:vex_armor_trim_smithing_template=51917", "minecraft:vine=8", "minecraft:ward_armor_trim_smithing_template=19677", "minecraft:warped_fungus=32",
                    "minecraft:warped_roots=1", "minecraft:wayfinder_armor_trim_smithing_template=10176", "minecraft:weeping_vines=8", "minecraft:wild_armor_trim_smithing_template=42641",
                    "minecraft:zombie_head=256", "mna:chimerite_gem=96", "mna:vinteum_dust=32", "modern_industrialization:antimony_ingot=512", "modern_industrialization:bauxite_dust=32",
                    "modern_industrialization:chromium_ingot=512", "modern_industrialization:iridium_ingot=512", "modern_industrialization:manganese_dust=32",
                    "modern_industrialization:monazite_dust=32", "modern_industrialization:titanium_ingot=512", "mysticalagriculture:cognizant_dust=16384",
                    "mysticalagriculture:inferium_essence=32", "mysticalagriculture:prosperity_shard=128", "mysticalagriculture:soulium_dust=128", "mysticalagriculture:soulstone_cobble=16",
                    "naturesaura:end_flower=32", "naturesaura:gold_leaf=2", "occultism:afrit_essence=64", "occultism:tallow=16"));
        }

        /**
         * Builds the default form multipliers. Nuggets and coins use 0.111111, close to 1/9, the
         * inverse of storage_blocks=9.0. For example, nine iron nuggets at 256 x 0.111111 come to
         * about 255.9997, just under one 256 ingot.
         */
        private static List<String> defaultTagFallbackForms() {
            return new ArrayList<>(Arrays.asList(
                    "ores=1.0", "raw_ores=1.0", "raw_materials=1.0", "gems=1.0", "ingots=1.0", "dusts=1.0", "crystals=1.0", "shards=0.25", "clumps=1.0", "clusters=1.0", "chunks=1.0", "pieces=1.0",
                    "nuggets=0.111111", "storage_blocks=9.0", "raw_storage_blocks=9.0", "blocks=9.0", "plates=1.0", "gears=4.0", "rods=0.5", "wires=0.5", "coins=0.111111"));
        }

        /**
         * Three default namespaces; c is the common tag namespace on this version.
         */
        private static List<String> defaultTagFallbackNamespaces() {
            return new ArrayList<>(Arrays.asList("c", "mekanism", "create"));
        }

        /**
         * One default resolver entry whose multiplier is written as a decimal, 512.0.
         */
        private static List<String> defaultNbtMaterialMultipliers() {
            return new ArrayList<>(Arrays.asList("avaritia_singularity=512.0"));
        }

        /**
         * Three default fragments with multipliers of 1.25, 1.5 and 2.0, each ending in an
         * underscore, so the fragment must be followed by more of the id.
         */
        private static List<String> defaultOreVariantMultipliers() {
            return new ArrayList<>(Arrays.asList("deepslate_=1.25", "nether_=1.5", "end_=2.0"));
        }

        /**
         * Six default patterns. The two plain words match anywhere in an id, and the four colon
         * patterns each pin a namespace ending together with a path prefix.
         */
        private static List<String> defaultProtectedCheapFallbackPatterns() {
            return new ArrayList<>(Arrays.asList(
                    "creative",
                    "infinity",
                    "allthemodium:_alloy_",
                    "allthemodium:molten_",
                    "allthemodium:vapor_",
                    "draconicadditions:chaos_"));
        }
    }
}
