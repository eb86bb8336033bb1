/*
 * Finds EMC values for items that lack one and hands them to CustomEmcFileWriter for ProjectE's
 * custom_emc.json. A load of dimension 0 on a world without the field_72995_K flag queues a scan
 * through queueAutomaticScan. onServerTick counts down the configured delay and then runs scan.
 * The static fields below are the state these three methods share. scan takes one stack per
 * distinct "registry|meta" id and reads existing ProjectE values by reflection. It applies manual
 * values, then solves the remaining ids from crafting and furnace recipes in repeated passes. It
 * then falls back to ore-dictionary, registry-name and rarity heuristics, may raise generated
 * values to their recipe cost, and writes the results and a report.
 */
package com.cyvelor.autoemc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.EnumRarity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.oredict.OreDictionary;

public final class EMCAutoFiller {
    /**
     * True from the moment queueAutomaticScan accepts a request until the server tick that starts
     * the scan.
     */
    private static boolean automaticScanQueued = false;
    /**
     * Set as soon as a queued scan starts, even if that scan then fails. While alwaysRescan is
     * off, it blocks every later automatic queue for as long as this class stays loaded.
     */
    private static boolean automaticScanCompletedOrAttempted = false;
    /**
     * Server ticks left before the queued scan runs. It stays at -1 until the first queue.
     */
    private static int automaticScanDelay = -1;
    /**
     * Text shown in the log session title and passed to scan as its reason.
     */
    private static String automaticScanReason = "world load";

    private EMCAutoFiller() {
    }

    @SubscribeEvent
    public static void onWorldLoad(WorldEvent.Load event) {
        // A null event or world, or a world whose field_72995_K flag is set, never queues a scan.
        if (event == null || event.getWorld() == null || event.getWorld().field_72995_K) {
            return;
        }

        // Reading the world's field_73011_w may throw. Any Throwable here drops the event silently
        // rather than letting it escape the handler.
        try {
            // Only dimension 0 queues a scan, so loading other dimensions does not schedule one
            // per world.
            if (event.getWorld().field_73011_w == null || event.getWorld().field_73011_w.getDimension() != 0) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        queueAutomaticScan("world load");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick advances the countdown once.
        if (event.phase != TickEvent.Phase.END || !automaticScanQueued) {
            return;
        }

        // With a delay of 3, the first three END ticks lower it 3→2→1→0 and the fourth tick runs
        // the scan. A delay of 0 runs the scan on the first END tick.
        if (automaticScanDelay > 0) {
            automaticScanDelay--;
            return;
        }

        // The queue is cleared before scanning so later ticks cannot start a second run. The
        // attempted flag is set even though scan may still fail.
        automaticScanQueued = false;
        automaticScanCompletedOrAttempted = true;
        AutoEMCFileLogger.startSession("Automatic scan after " + automaticScanReason + " - AutoEMC Lite 1.0.0-1.12.2");
        scan(false, automaticScanReason);
    }

    public static void queueAutomaticScan(String reason) {
        // Config is re-read first, so the enabled, scanOnWorldLoad and alwaysRescan checks see the
        // current file.
        AutoEMCConfig.sync();

        if (!AutoEMCConfig.enabled || !AutoEMCConfig.scanOnWorldLoad) {
            return;
        }

        // Once a queued scan has started, only alwaysRescan lets another automatic scan be queued.
        if (automaticScanCompletedOrAttempted && !AutoEMCConfig.alwaysRescan) {
            return;
        }

        // A null or blank reason falls back to "world load".
        automaticScanReason = reason == null || reason.trim().isEmpty() ? "world load" : reason;
        // A negative configured delay is clamped to 0. A second call while a scan is already
        // queued restarts the countdown and replaces the reason.
        automaticScanDelay = Math.max(0, AutoEMCConfig.startupScanDelayTicks);
        automaticScanQueued = true;
        AutoEMC.LOGGER.info("[AutoEMC] Queued automatic scan after " + automaticScanReason + " in " + automaticScanDelay + " tick(s).");
    }

    /**
     * force skips only the unchanged-registry shortcut. It does not bypass the enabled flag or the
     * fallback safety guard.
     */
    public static void scan(boolean force, String reason) {
        AutoEMCConfig.sync();

        if (!AutoEMCConfig.enabled) {
            announce("Skipped: AutoEMC is disabled.");
            return;
        }

        try {
            long started = System.currentTimeMillis();
            // When ProjectE is not reachable, getValue returns 0 for every stack, so no item is
            // protected and every id that is not blacklisted and has no manual value ends up in
            // the missing set.
            ProjectECompat projecte = ProjectECompat.create();
            if (!projecte.available) {
                warn("ProjectE API was not found. AutoEMC will still write fallback entries, but test with ProjectE installed.");
            }

            List<ItemStack> itemStacks = collectRepresentativeStacks();
            // A TreeSet of the ids is what ItemRegistryTracker stores and compares. Set.equals
            // compares contents only, so the type of set readKnown returns does not matter.
            TreeSet<String> ids = new TreeSet<String>();
            for (ItemStack stack : itemStacks) {
                ids.add(stackToProjectEId(stack));
            }

            Set<String> previous = ItemRegistryTracker.readKnown();
            if (!force && !AutoEMCConfig.alwaysRescan && previous.equals(ids)) {
                announce("Skipped: item registry is unchanged. Use /autoemc rescan to force a new scan.");
                return;
            }

            announce("Starting scan (" + reason + ") for " + itemStacks.size() + " item stacks.");

            // values holds every usable value, including ProjectE's, and feeds recipe costs.
            // missing lists the ids still to solve. generated holds only what will be written, and
            // generatedSources explains each generated id in the report.
            Map<String, Long> values = new HashMap<String, Long>();
            Set<String> missing = new HashSet<String>();
            Map<String, Long> generated = new HashMap<String, Long>();
            Map<String, String> generatedSources = new HashMap<String, String>();
            Map<String, Long> protectedProjectEValues = new HashMap<String, Long>();
            // Values this mod wrote on an earlier run. They let a value ProjectE reports be
            // recognised as the mod's own output.
            Map<String, Long> generatedBefore = CustomEmcFileWriter.readGeneratedValues();

            for (ItemStack stack : itemStacks) {
                String id = stackToProjectEId(stack);
                if (isBlacklisted(id)) {
                    continue;
                }

                long emc = projecte.getValue(stack);
                Long oldAutoValue = generatedBefore.get(id);
                // Suppose an earlier run wrote 64 for an id and ProjectE now reports 64 for it.
                // That value is treated as this mod's own output read back by ProjectE, so it is
                // neither protected nor trusted as input. The id is recomputed unless a manual
                // value exists.
                boolean appearsToBeAutoEmcOldValue = oldAutoValue != null && emc > 0 && oldAutoValue.longValue() == emc;

                // Precedence per id: a protected ProjectE value when neverOverwriteProjectEValues
                // is on, then a positive manual value, then any other positive ProjectE value. A
                // manual value of 0 or below is ignored.
                if (AutoEMCConfig.neverOverwriteProjectEValues && emc > 0 && !appearsToBeAutoEmcOldValue) {
                    values.put(id, Long.valueOf(emc));
                    protectedProjectEValues.put(id, Long.valueOf(emc));
                    continue;
                }

                Long manualValue = manualValueFor(id);
                if (manualValue != null && manualValue.longValue() > 0) {
                    values.put(id, manualValue);
                    generated.put(id, manualValue);
                    generatedSources.put(id, "manualValues");
                    continue;
                }

                // With protection off, a foreign ProjectE value still becomes a known input for
                // recipes, but it is not added to generated and so is never written.
                if (emc > 0 && !appearsToBeAutoEmcOldValue) {
                    values.put(id, Long.valueOf(emc));
                } else {
                    missing.add(id);
                }
            }

            List<RecipeData> recipes = readRecipes();
            announce("Loaded " + recipes.size() + " usable crafting/furnace recipes.");
            // Recipe solving fills values and generated in place. Fallback and the floor pass
            // below rely on those maps.
            int recipeSolved = solveRecipes(recipes, values, missing, generated, generatedSources);

            // The fallback is guarded so that a run that loaded too few recipes does not assign
            // guessed values to items that recipes could have priced.
            boolean fallbackAllowed = AutoEMCConfig.useFallbackForUnsolvable
                    && recipes.size() >= AutoEMCConfig.minimumUsableRecipesBeforeFallback;
            if (AutoEMCConfig.minimumUsableRecipesBeforeFallback == 0) {
                fallbackAllowed = AutoEMCConfig.useFallbackForUnsolvable;
            }

            int fallbackSolved = 0;
            if (fallbackAllowed) {
                // collectRepresentativeStacks yields each id once, and a fallback value is also
                // added to values. Each missing id therefore gets at most one fallback value.
                for (ItemStack stack : itemStacks) {
                    String id = stackToProjectEId(stack);
                    if (!missing.contains(id) || values.containsKey(id) || isBlacklisted(id)) {
                        continue;
                    }

                    long value = fallbackValue(stack);
                    values.put(id, Long.valueOf(value));
                    generated.put(id, Long.valueOf(value));
                    generatedSources.put(id, fallbackSource(stack));
                    fallbackSolved++;

                    if (AutoEMCConfig.logAddedItems) {
                        AutoEMCFileLogger.info("Generated fallback " + id + " = " + value);
                    }
                }
            } else if (AutoEMCConfig.useFallbackForUnsolvable) {
                warn("Fallback blocked by safety guard: only " + recipes.size()
                        + " usable recipes loaded; minimum is " + AutoEMCConfig.minimumUsableRecipesBeforeFallback + ".");
            }

            int recipeFloorsRaised = 0;
            // Floors run after the fallback, so a fallback guess that is cheaper than the item's
            // recipe inputs can still be raised.
            if (AutoEMCConfig.enforceRecipeOutputFloor) {
                recipeFloorsRaised = enforceRecipeOutputFloors(recipes, values, generated, generatedSources, protectedProjectEValues);
            }

            // Only generated values are written. Protected and plain ProjectE values never reach
            // the file.
            List<CustomEmcJsonEntry> output = new ArrayList<CustomEmcJsonEntry>();
            for (Map.Entry<String, Long> entry : generated.entrySet()) {
                output.add(new CustomEmcJsonEntry(entry.getKey(), entry.getValue().longValue()));
            }

            int changed = 0;
            // In dry-run mode the known-registry file is not updated either, so the next automatic
            // start scans again.
            if (AutoEMCConfig.dryRun) {
                AutoEMCFileLogger.info("Dry run enabled; ProjectE/custom_emc.json was not changed.");
            } else {
                changed = CustomEmcFileWriter.mergeAndWrite(output);
                // A scan whose fallback the safety guard blocked is not recorded, so the next start scans again.
                if (fallbackAllowed || !AutoEMCConfig.useFallbackForUnsolvable) {
                    ItemRegistryTracker.writeKnown(ids);
                }
            }

            // A dry run always writes the report, even with writeReport off, because the report is
            // its only output.
            if (AutoEMCConfig.writeReport || AutoEMCConfig.dryRun) {
                writeReport(output, generatedSources, protectedProjectEValues, AutoEMCConfig.dryRun, changed, recipeSolved, fallbackSolved, recipeFloorsRaised);
            }

            long elapsed = System.currentTimeMillis() - started;
            String writeText = AutoEMCConfig.dryRun
                    ? "dry-run only; wrote report, no ProjectE files changed"
                    : "wrote/updated " + changed + " entries";

            announce("Complete: recipe solved " + recipeSolved + ", fallback solved "
                    + fallbackSolved + ", recipe floors raised " + recipeFloorsRaised + ", ProjectE-protected " + protectedProjectEValues.size() + ", " + writeText + " in "
                    + elapsed + " ms. " + (AutoEMCConfig.dryRun ? "Disable dryRun to write values." : "Restart so ProjectE loads custom_emc.json."));

        } catch (Throwable error) {
            AutoEMC.LOGGER.error("AutoEMC: scan failed", error);
            AutoEMCFileLogger.error("Scan failed", error);
            warn("Scan failed. Check config/autoemc/autoemc-debug.log and latest.log.");
        }
    }

    /**
     * Repeats passes over all recipes until a pass solves nothing or maxRecipePasses is reached. A
     * value solved in one pass, or earlier in the same pass, can price later recipes. The first
     * recipe that can be priced decides an output, because values then contains it and other
     * recipes for it are skipped. A maxRecipePasses of 0 or below solves nothing.
     */
    private static int solveRecipes(List<RecipeData> recipes, Map<String, Long> values, Set<String> missing, Map<String, Long> generated, Map<String, String> generatedSources) {
        if (!AutoEMCConfig.solveRecipes && !AutoEMCConfig.solveFurnaceRecipes) {
            return 0;
        }

        int totalSolved = 0;

        for (int pass = 1; pass <= AutoEMCConfig.maxRecipePasses; pass++) {
            int solvedThisPass = 0;

            for (RecipeData recipe : recipes) {
                // Only ids collected as missing are solved. Outputs with a ProjectE or manual
                // value, and outputs outside the collected stacks, are never assigned here.
                if (!missing.contains(recipe.output) || values.containsKey(recipe.output) || isBlacklisted(recipe.output)) {
                    continue;
                }

                Long cost = recipeCost(recipe, values);
                if (cost == null || cost.longValue() <= 0) {
                    continue;
                }

                // The per-item value is cost divided by the output count, at least 1. Inputs
                // costing 24 with an output count of 4 give 6. A cost of 3 with a count of 4 gives
                // 1. The tier floor may then raise it.
                long value = Math.max(1L, cost.longValue() / Math.max(1, recipe.outputCount));
                value = applyTierFloor(recipe.output, value);
                values.put(recipe.output, Long.valueOf(value));
                generated.put(recipe.output, Long.valueOf(value));
                generatedSources.put(recipe.output, "recipe:" + recipe.source);
                solvedThisPass++;
                totalSolved++;

                if (AutoEMCConfig.logAddedItems) {
                    AutoEMCFileLogger.info("Recipe solved " + recipe.output + " = " + value + " from " + recipe.source);
                }
            }

            AutoEMCFileLogger.info("Recipe pass " + pass + " solved " + solvedThisPass + " new values.");
            if (solvedThisPass == 0) {
                break;
            }
        }

        return totalSolved;
    }

    /**
     * Raises generated values, never protected or manual ones, up to what a recipe's inputs cost.
     * Recipes are taken in list order for up to maxRecipeFloorPasses passes, always at least one.
     * A raised item can lift recipes that use it as input in later passes. Values only ever go up.
     * With a fallback value of 32 and a recipe of four 16-valued inputs producing one item, the
     * candidate is 64, so the value becomes 64 and the source records "raised from 32".
     */
    private static int enforceRecipeOutputFloors(List<RecipeData> recipes, Map<String, Long> values, Map<String, Long> generated, Map<String, String> generatedSources, Map<String, Long> protectedProjectEValues) {
        if (recipes == null || recipes.isEmpty() || generated == null || generated.isEmpty()) {
            return 0;
        }

        int totalRaised = 0;
        int maxPasses = Math.max(1, AutoEMCConfig.maxRecipeFloorPasses);

        for (int pass = 1; pass <= maxPasses; pass++) {
            int raisedThisPass = 0;

            for (RecipeData recipe : recipes) {
                if (recipe == null || recipe.output == null || isBlacklisted(recipe.output)) {
                    continue;
                }

                if (protectedProjectEValues != null && protectedProjectEValues.containsKey(recipe.output)) {
                    continue;
                }

                if (!generated.containsKey(recipe.output)) {
                    continue;
                }

                // A recipe whose inputs include its own output is skipped, because each raise
                // would raise its own cost and feed the next pass.
                if (recipeUsesOutputAsInput(recipe)) {
                    continue;
                }

                String currentSource = generatedSources == null ? null : generatedSources.get(recipe.output);
                if (currentSource != null && currentSource.startsWith("manualValues")) {
                    continue;
                }

                Long cost = recipeCost(recipe, values);
                if (cost == null || cost.longValue() <= 0) {
                    continue;
                }

                long candidate = Math.max(1L, cost.longValue() / Math.max(1, recipe.outputCount));
                candidate = applyTierFloor(recipe.output, candidate);
                // values and generated are updated together for generated ids, so generated is
                // only a backstop if values somehow lacks the id.
                Long current = values.get(recipe.output);
                if (current == null) {
                    current = generated.get(recipe.output);
                }

                if (current == null || candidate <= current.longValue()) {
                    continue;
                }

                values.put(recipe.output, Long.valueOf(candidate));
                generated.put(recipe.output, Long.valueOf(candidate));
                if (generatedSources != null) {
                    generatedSources.put(recipe.output, "recipe-floor:" + recipe.source + " (raised from " + current + ")");
                }

                raisedThisPass++;
                totalRaised++;

                if (AutoEMCConfig.logAddedItems) {
                    AutoEMCFileLogger.info("Recipe floor raised " + recipe.output + " from " + current + " to " + candidate + " using " + recipe.source + ".");
                }
            }

            AutoEMCFileLogger.info("Recipe floor pass " + pass + " raised " + raisedThisPass + " value(s).");
            if (raisedThisPass == 0) {
                break;
            }
        }

        return totalRaised;
    }

    /**
     * Compares exact "registry|meta" strings, so a recipe that turns one meta of an item into
     * another meta is not counted as self-referencing.
     */
    private static boolean recipeUsesOutputAsInput(RecipeData recipe) {
        if (recipe == null || recipe.output == null || recipe.ingredients == null) {
            return false;
        }

        for (IngredientData ingredient : recipe.ingredients) {
            if (ingredient == null || ingredient.options == null) {
                continue;
            }

            for (String option : ingredient.options) {
                if (recipe.output.equals(option)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sums one chosen value per ingredient slot. Among a slot's options it takes the smallest
     * positive value, or the largest when allowRecipeValueIncrease is set. For example, options
     * worth 8 and 16 count as 8 or 16. A slot with no positively valued option makes the whole
     * recipe unpriceable for now and returns null.
     */
    private static Long recipeCost(RecipeData recipe, Map<String, Long> values) {
        long total = 0L;

        for (IngredientData ingredient : recipe.ingredients) {
            Long chosen = null;

            for (String option : ingredient.options) {
                Long value = values.get(option);
                if (value == null || value.longValue() <= 0) {
                    continue;
                }

                if (chosen == null) {
                    chosen = value;
                } else if (AutoEMCConfig.allowRecipeValueIncrease) {
                    chosen = Long.valueOf(Math.max(chosen.longValue(), value.longValue()));
                } else {
                    chosen = Long.valueOf(Math.min(chosen.longValue(), value.longValue()));
                }
            }

            if (chosen == null) {
                return null;
            }

            // Once the running total would exceed Long.MAX_VALUE, the result saturates at that
            // maximum instead of wrapping negative.
            if (Long.MAX_VALUE - total < chosen.longValue()) {
                return Long.valueOf(Long.MAX_VALUE);
            }

            total += chosen.longValue();
        }

        return Long.valueOf(total);
    }

    /**
     * Crafting recipes are added before furnace recipes, so within a pass crafting recipes get the
     * first chance to decide an output. Blacklisted outputs are dropped here and never priced.
     */
    private static List<RecipeData> readRecipes() {
        List<RecipeData> result = new ArrayList<RecipeData>();

        if (AutoEMCConfig.solveRecipes) {
            Collection<IRecipe> recipes = ForgeRegistries.RECIPES.getValuesCollection();
            for (IRecipe recipe : recipes) {
                RecipeData data = toRecipeData(recipe);
                if (data != null && !isBlacklisted(data.output)) {
                    result.add(data);
                }
            }
        }

        if (AutoEMCConfig.solveFurnaceRecipes) {
            // Each smelting entry becomes a recipe with one slot holding the single input id.
            Map<ItemStack, ItemStack> smelting = FurnaceRecipes.func_77602_a().func_77599_b();
            for (Map.Entry<ItemStack, ItemStack> entry : smelting.entrySet()) {
                ItemStack input = entry.getKey();
                ItemStack output = entry.getValue();
                // Skips entries whose input or output stack is null or reports true from
                // func_190926_b.
                if (input == null || output == null || input.func_190926_b() || output.func_190926_b()) {
                    continue;
                }

                RecipeData data = new RecipeData();
                data.output = stackToProjectEId(output);
                // The output count is kept at least 1, so the solvers never divide by zero.
                data.outputCount = Math.max(1, output.func_190916_E());
                data.source = "furnace";

                IngredientData ingredient = new IngredientData();
                ingredient.options.add(stackToProjectEId(input));
                data.ingredients.add(ingredient);

                if (!isBlacklisted(data.output)) {
                    result.add(data);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when the recipe, its output or its ingredient list is unusable, or when no slot
     * yields any id. Slots whose func_193365_a result has no usable stacks are dropped, so they
     * add nothing to the cost. Each remaining slot becomes one IngredientData whose options are
     * alternatives.
     */
    private static RecipeData toRecipeData(IRecipe recipe) {
        if (recipe == null) {
            return null;
        }

        ItemStack output = recipe.func_77571_b();
        if (output == null || output.func_190926_b()) {
            return null;
        }

        NonNullList<Ingredient> ingredients = recipe.func_192400_c();
        if (ingredients == null || ingredients.isEmpty()) {
            return null;
        }

        RecipeData data = new RecipeData();
        data.output = stackToProjectEId(output);
        data.outputCount = Math.max(1, output.func_190916_E());

        ResourceLocation id = recipe.getRegistryName();
        // The source is the recipe's registry name when it has one. Otherwise it is the recipe
        // class name, which is what the report shows.
        data.source = id == null ? recipe.getClass().getName() : id.toString();

        for (Ingredient ingredient : ingredients) {
            if (ingredient == null) {
                continue;
            }

            ItemStack[] stacks = ingredient.func_193365_a();
            if (stacks == null || stacks.length == 0) {
                continue;
            }

            IngredientData ingredientData = new IngredientData();
            for (ItemStack stack : stacks) {
                if (stack == null || stack.func_190926_b()) {
                    continue;
                }
                ingredientData.options.add(stackToProjectEId(stack));
            }

            if (!ingredientData.options.isEmpty()) {
                data.ingredients.add(ingredientData);
            }
        }

        return data.ingredients.isEmpty() ? null : data;
    }

    /**
     * For each registered item, the func_150895_a call for CreativeTabs.field_78027_g supplies its
     * variants. If that throws or yields nothing, a meta-0 stack is used instead. Only the first
     * stack for each "registry|meta" id is kept, as the func_77946_l result.
     */
    private static List<ItemStack> collectRepresentativeStacks() {
        List<ItemStack> result = new ArrayList<ItemStack>();
        Set<String> seen = new HashSet<String>();

        for (Item item : ForgeRegistries.ITEMS.getValuesCollection()) {
            if (item == null) {
                continue;
            }

            List<ItemStack> stacks = new ArrayList<ItemStack>();

            try {
                NonNullList<ItemStack> subItems = NonNullList.func_191196_a();
                item.func_150895_a(CreativeTabs.field_78027_g, subItems);
                stacks.addAll(subItems);
            } catch (Throwable ignored) {
            }

            if (stacks.isEmpty()) {
                stacks.add(new ItemStack(item, 1, 0));
            }

            for (ItemStack stack : stacks) {
                if (stack == null || stack.func_190926_b()) {
                    continue;
                }

                String id = stackToProjectEId(stack);
                if (seen.add(id)) {
                    result.add(stack.func_77946_l());
                }
            }
        }

        return result;
    }

    /**
     * Builds "namespace:path|meta". A meta of Short.MAX_VALUE, 32767, is mapped to 0, so such
     * ingredients are priced as meta 0. An item without a registry name gives "unknown:unknown".
     */
    public static String stackToProjectEId(ItemStack stack) {
        ResourceLocation registryName = stack.func_77973_b().getRegistryName();
        String id = registryName == null ? "unknown:unknown" : registryName.toString();
        int meta = stack.func_77960_j();
        if (meta == Short.MAX_VALUE) {
            meta = 0;
        }
        return id + "|" + meta;
    }

    /**
     * An ore-dictionary or registry-name value wins when it is positive. Otherwise the rarity base
     * is scaled and durability is added. With a rarity base of 16, an unstackableMultiplier of 2,
     * a func_77976_d of 1, a func_77958_k of 250 and a durabilityPerPoint of 0.1, the value is 32
     * + 25 = 57. Both paths are then held at minimumEmc or above.
     */
    private static long fallbackValue(ItemStack stack) {
        Long oreValue = oreDictionaryFallback(stack);
        if (oreValue != null && oreValue.longValue() > 0) {
            return applyTierFloor(stackToProjectEId(stack), Math.max(AutoEMCConfig.minimumEmc, oreValue.longValue()));
        }

        long value = rarityBase(stack);

        // When func_77976_d returns 1, only the unstackable multiplier applies. The low-stack
        // multiplier covers other values up to lowStackThreshold.
        if (stack.func_77976_d() == 1) {
            value = Math.round(value * AutoEMCConfig.unstackableMultiplier);
        } else if (stack.func_77976_d() <= AutoEMCConfig.lowStackThreshold) {
            value = Math.round(value * AutoEMCConfig.lowStackMultiplier);
        }

        int maxDamage = stack.func_77958_k();
        if (maxDamage > 0) {
            value += Math.round(maxDamage * AutoEMCConfig.durabilityPerPoint);
        }

        // High-tier items can hit their configured TierKeywordValues floor.
        return applyTierFloor(stackToProjectEId(stack), Math.max(AutoEMCConfig.minimumEmc, value));
    }

    /**
     * When func_77953_t throws, or returns a rarity not matched below, the common base is used.
     */
    private static long rarityBase(ItemStack stack) {
        EnumRarity rarity = EnumRarity.COMMON;
        try {
            rarity = stack.func_77953_t();
        } catch (Throwable ignored) {
        }

        if (rarity == EnumRarity.UNCOMMON) {
            return AutoEMCConfig.uncommonBase;
        }

        if (rarity == EnumRarity.RARE) {
            return AutoEMCConfig.rareBase;
        }

        if (rarity == EnumRarity.EPIC) {
            return AutoEMCConfig.epicBase;
        }

        return AutoEMCConfig.commonBase;
    }

    /**
     * Returns the highest value found among all of the stack's ore-dictionary names and its
     * registry path. It returns null when the option is off or nothing matches.
     */
    private static Long oreDictionaryFallback(ItemStack stack) {
        if (!AutoEMCConfig.useOreDictionaryFallback) {
            return null;
        }

        int[] ids = OreDictionary.getOreIDs(stack);
        Long best = null;

        for (int id : ids) {
            String name = OreDictionary.getOreName(id);
            Long value = valueForOreName(name);
            if (value != null && (best == null || value.longValue() > best.longValue())) {
                best = value;
            }
        }

        Long registryValue = valueFromRegistryName(stack);
        if (registryValue != null && (best == null || registryValue.longValue() > best.longValue())) {
            best = registryValue;
        }

        return best;
    }

    /**
     * Tries an exact oreDictionaryValues entry first, then material value times form multiplier,
     * then a fixed default by name prefix. For example, "nuggetGold" splits into nugget and gold.
     * With gold=128 and nugget=0.111 that gives round(14.208) = 14, never below 1. "ingotFoo" with
     * no foo entry gets ingotDefault.
     */
    private static Long valueForOreName(String name) {
        if (name == null) {
            return null;
        }

        Long exact = valueFromList(AutoEMCConfig.oreDictionaryValues, name);
        if (exact != null) {
            return exact;
        }

        OreNameParts parts = splitOreName(name);
        if (parts != null) {
            Long materialValue = valueFromList(AutoEMCConfig.oreDictionaryMaterialValues, parts.material);
            Double multiplier = doubleFromList(AutoEMCConfig.oreDictionaryFormMultipliers, parts.form);
            if (materialValue != null && multiplier != null) {
                return Long.valueOf(Math.max(1L, Math.round(materialValue.longValue() * multiplier.doubleValue())));
            }
        }

        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ore")) {
            return Long.valueOf(AutoEMCConfig.oreDefault);
        }

        if (lower.startsWith("ingot")) {
            return Long.valueOf(AutoEMCConfig.ingotDefault);
        }

        if (lower.startsWith("dust")) {
            return Long.valueOf(AutoEMCConfig.dustDefault);
        }

        if (lower.startsWith("gem")) {
            return Long.valueOf(AutoEMCConfig.gemDefault);
        }

        if (lower.startsWith("nugget")) {
            return Long.valueOf(AutoEMCConfig.nuggetDefault);
        }

        if (lower.startsWith("block")) {
            return Long.valueOf(AutoEMCConfig.blockDefault);
        }

        if (lower.startsWith("plate")) {
            return Long.valueOf(AutoEMCConfig.plateDefault);
        }

        if (lower.startsWith("gear")) {
            return Long.valueOf(AutoEMCConfig.gearDefault);
        }

        return null;
    }

    /**
     * Works on the lowercased name with underscores, dashes and spaces removed. Each form is tried
     * in list order, prefix first and then suffix, and the first match wins. For example,
     * "goldnugget" matches no earlier form and ends with "nugget", giving form nugget and material
     * gold. The length checks keep the material from being empty.
     */
    private static OreNameParts splitOreName(String name) {
        if (name == null) {
            return null;
        }

        String cleaned = normalizeMaterialKey(name);

        // Names starting with "highyield" are treated as ores of the remaining material.
        if (cleaned.startsWith("highyield") && cleaned.length() > "highyield".length()) {
            String material = cleaned.substring("highyield".length());
            if (material.endsWith("ore") && material.length() > "ore".length()) {
                material = material.substring(0, material.length() - "ore".length());
            }
            return new OreNameParts("ore", canonicalMaterialKey(material));
        }

        if ("ancientdebris".equals(cleaned)) {
            return new OreNameParts("ore", "netherite");
        }

        String[] forms = new String[] {"ore", "ingot", "dust", "gem", "nugget", "block", "plate", "gear", "rod", "stick", "scrap"};

        for (String form : forms) {
            if (cleaned.startsWith(form) && cleaned.length() > form.length()) {
                String material = cleaned.substring(form.length());
                return new OreNameParts(form, canonicalMaterialKey(material));
            }

            if (cleaned.endsWith(form) && cleaned.length() > form.length()) {
                String material = cleaned.substring(0, cleaned.length() - form.length());
                return new OreNameParts(form, canonicalMaterialKey(material));
            }
        }

        return null;
    }

    /**
     * Prices an item from the func_110623_a string of its registry name, using the same exact,
     * material-times-form order as ore names. The netherite and ancient-debris checks below are
     * reached only when that lookup finds no value. Scrap then gets a quarter of the netherite
     * material value, so 1024 gives 256.
     */
    private static Long valueFromRegistryName(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null || stack.func_77973_b().getRegistryName() == null) {
            return null;
        }

        ResourceLocation id = stack.func_77973_b().getRegistryName();
        String path = id.func_110623_a();
        String compact = normalizeMaterialKey(path);

        Long manualRegistry = valueFromList(AutoEMCConfig.oreDictionaryValues, compact);
        if (manualRegistry != null) {
            return manualRegistry;
        }

        OreNameParts parts = splitOreName(compact);
        if (parts != null) {
            Long materialValue = valueFromList(AutoEMCConfig.oreDictionaryMaterialValues, parts.material);
            Double multiplier = doubleFromList(AutoEMCConfig.oreDictionaryFormMultipliers, parts.form);
            if (materialValue != null && multiplier != null) {
                return Long.valueOf(Math.max(1L, Math.round(materialValue.longValue() * multiplier.doubleValue())));
            }
        }

        if (compact.contains("netheriteingot")) {
            return valueFromList(AutoEMCConfig.oreDictionaryMaterialValues, "netherite");
        }

        if (compact.contains("netheritescrap")) {
            Long base = valueFromList(AutoEMCConfig.oreDictionaryMaterialValues, "netherite");
            return base == null ? null : Long.valueOf(Math.max(1L, base.longValue() / 4L));
        }

        if (compact.contains("ancientdebris")) {
            return Long.valueOf(4096L);
        }

        return null;
    }

    /**
     * A null input gives "", and the result contains no underscores, dashes or spaces.
     */
    private static String normalizeMaterialKey(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * Maps a few alternate material spellings to one key, so a single oreDictionaryMaterialValues
     * entry covers them.
     */
    private static String canonicalMaterialKey(String material) {
        String key = normalizeMaterialKey(material);
        if ("aluminium".equals(key) || "caluminum".equals(key) || "alum".equals(key)) {
            return "aluminum";
        }
        if ("plat".equals(key)) {
            return "platinum";
        }
        if ("irid".equals(key)) {
            return "iridium";
        }
        return key;
    }

    /**
     * Holds a form and material taken from the normalized, lowercased name.
     */
    private static final class OreNameParts {
        private final String form;
        private final String material;

        private OreNameParts(String form, String material) {
            this.form = form;
            this.material = material;
        }
    }

    /**
     * Labels the report entry by rerunning the ore and registry lookup.
     */
    private static String fallbackSource(ItemStack stack) {
        if (oreDictionaryFallback(stack) != null) {
            return "oreDictionary/registryMaterial";
        }

        return "rarity/stack/durability";
    }

    /**
     * A "mod:item|3" id checks "mod:item|3" first and then "mod:item|*". Keys match
     * case-insensitively.
     */
    private static Long manualValueFor(String projectEId) {
        Long exact = valueFromList(AutoEMCConfig.manualValues, projectEId);
        if (exact != null) {
            return exact;
        }

        int separator = projectEId.indexOf('|');
        if (separator > 0) {
            String wildcard = projectEId.substring(0, separator) + "|*";
            return valueFromList(AutoEMCConfig.manualValues, wildcard);
        }

        return null;
    }

    /**
     * Reads "key=value" lines, ignoring blanks, "#" comments and lines without "=". Keys are
     * trimmed and compared case-insensitively. The first matching line with a parseable number
     * wins. A matching line that does not parse is logged and the search continues with later
     * lines.
     */
    private static Long valueFromList(String[] entries, String key) {
        if (entries == null || key == null) {
            return null;
        }

        for (String raw : entries) {
            if (raw == null) {
                continue;
            }

            String entry = raw.trim();
            if (entry.isEmpty() || entry.startsWith("#") || entry.indexOf('=') < 0) {
                continue;
            }

            String[] parts = entry.split("=", 2);
            if (parts[0].trim().equalsIgnoreCase(key)) {
                try {
                    return Long.valueOf(Long.parseLong(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                    AutoEMCFileLogger.warn("Invalid EMC value entry ignored: " + entry);
                }
            }
        }

        return null;
    }

    /**
     * Follows the same line rules as valueFromList, but parses doubles for form multipliers.
     */
    private static Double doubleFromList(String[] entries, String key) {
        if (entries == null || key == null) {
            return null;
        }

        for (String raw : entries) {
            if (raw == null) {
                continue;
            }

            String entry = raw.trim();
            if (entry.isEmpty() || entry.startsWith("#") || entry.indexOf('=') < 0) {
                continue;
            }

            String[] parts = entry.split("=", 2);
            if (parts[0].trim().equalsIgnoreCase(key)) {
                try {
                    return Double.valueOf(Double.parseDouble(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                    AutoEMCFileLogger.warn("Invalid multiplier entry ignored: " + entry);
                }
            }
        }

        return null;
    }

    /**
     * Both id and patterns are lowercased, so blacklist entries match case-insensitively. Blank
     * and "#" lines are ignored.
     */
    private static boolean isBlacklisted(String projectEId) {
        if (AutoEMCConfig.blacklist == null || projectEId == null) {
            return false;
        }

        String id = projectEId.toLowerCase(Locale.ROOT);
        for (String raw : AutoEMCConfig.blacklist) {
            if (raw == null) {
                continue;
            }

            String pattern = raw.trim().toLowerCase(Locale.ROOT);
            if (pattern.isEmpty() || pattern.startsWith("#")) {
                continue;
            }

            if (wildcardMatches(id, pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * "*" matches any run of characters, including none. A pattern without "*" must equal the
     * text. For "mod:*|0", "mod:" must sit at the start. The last part uses lastIndexOf and must
     * end the text, so "mod:gear|0" matches and "mod:gear|01" does not.
     */
    private static boolean wildcardMatches(String text, String pattern) {
        if ("*".equals(pattern)) {
            return true;
        }

        if (pattern.indexOf('*') < 0) {
            return text.equals(pattern);
        }

        // The -1 limit keeps trailing empty parts. Empty parts from leading, trailing or doubled
        // stars are skipped in the loop, and the start and end checks use the pattern itself.
        String[] parts = pattern.split("\\*", -1);
        int index = 0;
        boolean first = true;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }

            // The last part of a pattern without a trailing * must match at the end of the text.
            int found = i == parts.length - 1 && !pattern.endsWith("*")
                    ? text.lastIndexOf(part) : text.indexOf(part, index);
            if (found < index) {
                return false;
            }

            if (first && !pattern.startsWith("*") && found != 0) {
                return false;
            }

            index = found + part.length();
            first = false;
        }

        return pattern.endsWith("*") || index == text.length();
    }

    /**
     * Every tierKeywordValues keyword found inside the lowercased id lifts the value to that
     * keyword's number, and the largest match wins. With entries "dragon=65536" and
     * "netherite=8192", an id containing both and a value of 500 gives 65536. The result is never
     * lowered and is at least minimumEmc.
     */
    private static long applyTierFloor(String projectEId, long value) {
        if (AutoEMCConfig.tierKeywordValues == null || projectEId == null) {
            return value;
        }

        String lower = projectEId.toLowerCase(Locale.ROOT);
        long result = value;

        for (String raw : AutoEMCConfig.tierKeywordValues) {
            if (raw == null) {
                continue;
            }

            String entry = raw.trim();
            if (entry.isEmpty() || entry.startsWith("#") || entry.indexOf('=') < 0) {
                continue;
            }

            String[] parts = entry.split("=", 2);
            String keyword = parts[0].trim().toLowerCase(Locale.ROOT);
            if (keyword.isEmpty() || !lower.contains(keyword)) {
                continue;
            }

            try {
                result = Math.max(result, Long.parseLong(parts[1].trim()));
            } catch (NumberFormatException ignored) {
                AutoEMCFileLogger.warn("Invalid tier keyword value ignored: " + entry);
            }
        }

        return Math.max(AutoEMCConfig.minimumEmc, result);
    }

    /**
     * Overwrites config/autoemc/autoemc-report.txt. The protected and generated sections are each
     * sorted as text and capped at reportLimit lines, with a count of the lines left out. An
     * IOException is logged and not rethrown.
     */
    private static void writeReport(List<CustomEmcJsonEntry> output, Map<String, String> generatedSources, Map<String, Long> protectedProjectEValues, boolean dryRun, int changed, int recipeSolved, int fallbackSolved, int recipeFloorsRaised) {
        File report = new File(new File(Loader.instance().getConfigDir(), "autoemc"), "autoemc-report.txt");
        File parent = report.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        List<String> generatedLines = new ArrayList<String>();
        if (output != null) {
            for (CustomEmcJsonEntry entry : output) {
                if (entry == null || entry.item == null) {
                    continue;
                }

                String source = generatedSources == null ? null : generatedSources.get(entry.item);
                generatedLines.add(entry.item + "=" + entry.emc + " # " + (source == null ? "generated" : source));
            }
        }
        Collections.sort(generatedLines);

        List<String> protectedLines = new ArrayList<String>();
        if (protectedProjectEValues != null) {
            for (Map.Entry<String, Long> entry : protectedProjectEValues.entrySet()) {
                protectedLines.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        Collections.sort(protectedLines);

        try {
            FileWriter writer = new FileWriter(report);
            try {
                writer.write("AutoEMC 1.12.2 Lite scan report\n");
                writer.write("Mode: " + (dryRun ? "DRY RUN - no ProjectE files were changed" : "WRITE") + "\n");
                writer.write("Changed entries: " + changed + "\n");
                writer.write("Recipe solved: " + recipeSolved + "\n");
                writer.write("Fallback solved: " + fallbackSolved + "\n");
                writer.write("Recipe floors raised: " + recipeFloorsRaised + "\n");
                writer.write("ProjectE-protected values: " + protectedLines.size() + "\n");
                writer.write("Generated candidate values: " + generatedLines.size() + "\n\n");
                writer.write("[ProjectE-protected: AutoEMC did not generate or overwrite these]\n");
                int protectedLimit = Math.min(protectedLines.size(), AutoEMCConfig.reportLimit);
                for (int i = 0; i < protectedLimit; i++) {
                    writer.write(protectedLines.get(i));
                    writer.write("\n");
                }
                if (protectedLines.size() > protectedLimit) {
                    writer.write("... " + (protectedLines.size() - protectedLimit) + " more protected entries not shown\n");
                }

                writer.write("\n[Generated candidates]\n");
                int generatedLimit = Math.min(generatedLines.size(), AutoEMCConfig.reportLimit);
                for (int i = 0; i < generatedLimit; i++) {
                    writer.write(generatedLines.get(i));
                    writer.write("\n");
                }
                if (generatedLines.size() > generatedLimit) {
                    writer.write("... " + (generatedLines.size() - generatedLimit) + " more generated entries not shown\n");
                }
            } finally {
                writer.close();
            }
            AutoEMCFileLogger.info("Wrote scan report: " + report.getAbsolutePath());
        } catch (IOException error) {
            AutoEMCFileLogger.error("Failed to write autoemc-report.txt", error);
        }
    }

    /**
     * Logs to the main log and the debug file, then sends the same message to players when chat
     * notifications are on.
     */
    private static void announce(String message) {
        AutoEMC.LOGGER.info("[AutoEMC] " + message);
        AutoEMCFileLogger.info("[AutoEMC] " + message);
        broadcast(message);
    }

    private static void warn(String message) {
        AutoEMC.LOGGER.warn("[AutoEMC] " + message);
        AutoEMCFileLogger.warn("[AutoEMC] " + message);
        broadcast(message);
    }

    /**
     * Does nothing when chat notifications are off, when there is no server, or when
     * func_184103_al returns null. Otherwise each player in func_181057_v gets the message.
     */
    private static void broadcast(String message) {
        if (!AutoEMCConfig.chatNotifications) {
            return;
        }

        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null || server.func_184103_al() == null) {
            return;
        }

        for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
            player.func_145747_a(new TextComponentString("[AutoEMC] " + message));
        }
    }

    /**
     * One priceable recipe. output is a "registry|meta" id, outputCount is at least 1 as built,
     * and ingredients holds one entry per used slot.
     */
    private static final class RecipeData {
        private String output;
        private int outputCount;
        private String source;
        private final List<IngredientData> ingredients = new ArrayList<IngredientData>();
    }

    /**
     * Ids that can each fill the slot. recipeCost picks one of them by value.
     */
    private static final class IngredientData {
        private final List<String> options = new ArrayList<String>();
    }

    /**
     * Reaches ProjectE only by class name and reflection, so this code never links to ProjectE
     * types directly. available is true only when both a proxy and a matching getValue method were
     * found.
     */
    private static final class ProjectECompat {
        private final boolean available;
        private final Object proxy;
        private final Method getValueMethod;

        private ProjectECompat(boolean available, Object proxy, Method getValueMethod) {
            this.available = available;
            this.proxy = proxy;
            this.getValueMethod = getValueMethod;
        }

        /**
         * First tries a static getEMCProxy() method, then a static EMCProxy field. Any Throwable,
         * such as the ProjectE class not being present, leaves the compat unavailable and logs a
         * warning.
         */
        private static ProjectECompat create() {
            try {
                Class<?> apiClass = Class.forName("moze_intel.projecte.api.ProjectEAPI");
                Object proxy = null;

                try {
                    Method method = apiClass.getMethod("getEMCProxy");
                    proxy = method.invoke(null);
                } catch (Throwable ignored) {
                    Field field = apiClass.getField("EMCProxy");
                    proxy = field.get(null);
                }

                if (proxy == null) {
                    return new ProjectECompat(false, null, null);
                }

                Method getValue = findGetValueMethod(proxy.getClass());
                if (getValue == null) {
                    return new ProjectECompat(false, proxy, null);
                }

                // Lets invoke succeed even if the proxy's class is not public, since getMethods is
                // called on that class.
                getValue.setAccessible(true);
                return new ProjectECompat(true, proxy, getValue);
            } catch (Throwable error) {
                AutoEMCFileLogger.warn("ProjectE compatibility unavailable: " + error.getClass().getSimpleName());
                return new ProjectECompat(false, null, null);
            }
        }

        /**
         * Returns the first public getValue method whose single parameter accepts an ItemStack, or
         * null when there is none.
         */
        private static Method findGetValueMethod(Class<?> proxyClass) {
            Method[] methods = proxyClass.getMethods();
            for (Method method : methods) {
                if (!"getValue".equals(method.getName())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                if (params.length == 1 && ItemStack.class.isAssignableFrom(params[0])) {
                    return method;
                }
            }

            return null;
        }

        /**
         * Returns 0 when unavailable, when the result is not a Number, or when the call throws.
         * Callers treat 0 as no ProjectE value.
         */
        private long getValue(ItemStack stack) {
            if (!available || proxy == null || getValueMethod == null) {
                return 0L;
            }

            try {
                Object result = getValueMethod.invoke(proxy, stack);
                if (!(result instanceof Number)) {
                    return 0L;
                }

                return ((Number) result).longValue();
            } catch (Throwable error) {
                AutoEMCFileLogger.warn("ProjectE getValue failed for " + stackToProjectEId(stack) + ": " + error.getClass().getSimpleName());
                return 0L;
            }
        }
    }
}
