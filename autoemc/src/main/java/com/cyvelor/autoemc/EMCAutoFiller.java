/*
 * Fills in EMC values for registered items that ProjectE reports no value for, using a job that is
 * spread across server ticks. A scan starts on server start or through the rescan command. It is
 * skipped when the saved state file shows a completed scan with the same solver version and
 * signature; otherwise one static ScanJob is created. Each end-of-tick event advances that job
 * through its phases: read existing values, load recipes, solve recipe costs, seed source
 * materials, solve again, assign fallbacks, raise fallback outputs through recipe chains, then
 * write entries and state. Status text goes through announce, detail and warn, which log it, keep
 * it as lastStatus and colour it for chat by ChatTone.
 */
package com.cyvelor.autoemc;

import static com.cyvelor.autoemc.AutoEMCConfig.COMMON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public class EMCAutoFiller {

    /**
     * Pretty printing keeps recipe_solve_state.json readable; the same instance both reads and
     * writes that file.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Stored in the state file and hashed into the signature, so any change to this number makes
     * the next start rescan even when items and settings match.
     */
    private static final int SOLVER_VERSION = 26;
    /**
     * Set when entries are written; onServerTick counts it down once per tick and runs the reload
     * when it reaches zero, so the reload follows 20 ticks after the write.
     */
    private static final int RELOAD_DELAY_TICKS = 20;

    private static final Path STATE_FILE =
            FMLPaths.CONFIGDIR.get().resolve("autoemc").resolve("recipe_solve_state.json");

    /**
     * Set by onServerStarted and by the rescan command; null until then, and sendChat, afterTick
     * and the reload step all check it before use.
     */
    private static MinecraftServer server;

    /**
     * At most one scan exists at a time: non-null while running, cleared by tickWrite on success
     * and by onServerTick when a step throws.
     */
    private static ScanJob job;

    /**
     * A value of -1 means no reload is pending; 0 or more counts down the ticks left before
     * /reload.
     */
    private static int reloadCountdown = -1;
    /**
     * Holds the newest status line so a player who joins mid-scan or after it can be shown where
     * the scan stands.
     */
    private static String lastStatus = "[AutoEMC] Waiting for server start.";

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The server must be stored before the scan starts, because recipe reading and chat both
        // go through this static field.
        server = event.getServer();
        AutoEMCFileLogger.startSession("Server started — solver version " + SOLVER_VERSION);
        // Not forced, so an unchanged registry and settings with a completed prior scan makes this
        // a no-op.
        startScan(false, null);
    }

    /**
     * Guards run in a fixed order: disabled, already running, no proxy, then unchanged. force and
     * a non-blank reason only affect the unchanged check and the reason text; they never bypass
     * the first three guards.
     */
    private static void startScan(boolean force, String reason) {
        if (!COMMON.enabled.get()) {
            announce("Skipped: AutoEMC is disabled.");
            return;
        }

        if (job != null) {
            announce("Skipped: an AutoEMC scan is already running.");
            return;
        }

        Object proxy = ProjectECompat.getEMCProxy();
        if (proxy == null) {
            warn("Skipped: ProjectE's EMC proxy is unavailable.");
            return;
        }

        // The TreeSet keeps ids sorted, so the hash and the signature do not depend on the order
        // in which the registry yields items.
        TreeSet<String> itemIds = new TreeSet<>();
        List<Item> items = collectItems(itemIds);
        String hash = hashItemIds(itemIds);
        String signature = buildSignature(itemIds);
        // readState returns a default state with completed false when the file is missing or
        // unreadable, which makes unchanged false and forces a scan.
        SolveState state = readState();

        // All three must hold: a scan that never finished, a different solver version, or any
        // difference in the item list or hashed settings counts as changed.
        boolean unchanged = state.completed
                && state.solverVersion == SOLVER_VERSION
                && signature.equals(state.scanSignature);

        // alwaysRescan or a forced call proceeds even when nothing changed; the reason chain below
        // then explains why.
        if (unchanged && !COMMON.alwaysRescan.get() && !force) {
            announce("Skipped: item registry and AutoEMC settings are unchanged; prior scan is complete.");
            return;
        }

        // The first matching reason wins. For example, a completed state whose registryHash
        // differs from the new hash reports a registry change; a completed state with the same
        // hash but a different signature can only come from settings or solver version, so it gets
        // the second message.
        String scanReason;
        if (reason != null && !reason.trim().isEmpty()) {
            scanReason = reason;
        } else if (COMMON.alwaysRescan.get()) {
            scanReason = "alwaysRescan is enabled";
        } else if (state.completed
                && state.registryHash != null
                && !state.registryHash.equals(hash)) {
            scanReason = "new or removed mods/items changed the registry";
        } else if (state.completed) {
            scanReason = "AutoEMC settings or solver version changed";
        } else {
            scanReason = "no completed scan state was found";
        }

        // The job is only created here; the next end-of-tick event picks it up and runs its first
        // step.
        job = new ScanJob(proxy, items, itemIds, hash, signature);

        // The console text and the chat text differ; announce keeps the chat text as lastStatus.
        announce(
                "Starting AutoEMC scan — " + scanReason + ". Step 1 of 6: checking existing ProjectE EMC for " + items.size() + " items.",
                "Starting a scan (" + scanReason + ") — checking " + items.size() + " items..."
        );
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Registers /autoemc rescan, limited to sources that pass the m_6761_(2) check; the
        // handler returns 1 whatever startScan decides.
        dispatcher.register(
                Commands.m_82127_("autoemc")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("rescan").executes(context -> {
                            // Takes the server from the command source so the static field is set
                            // before startScan and the job need it.
                            server = context.getSource().m_81377_();
                            AutoEMCFileLogger.startSession("Manual rescan requested - solver version " + SOLVER_VERSION);
                            // A forced scan with an explicit reason skips only the unchanged
                            // check; a scan already running still blocks it.
                            startScan(true, "manual /autoemc rescan");
                            return 1;
                        }))
        );
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the job advances at most one step per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Held locally because the write phase clears the static job reference.
        ScanJob activeJob = job;

        if (activeJob != null) {
            try {
                // Only the step is timed; afterTick uses this to grow or shrink the batch size for
                // the next tick.
                long started = System.nanoTime();
                activeJob.tick();
                activeJob.afterTick(System.nanoTime() - started);
            } catch (Throwable throwable) {
                AutoEMC.LOGGER.error("AutoEMC: scan stopped unexpectedly.", throwable);
                AutoEMCFileLogger.error("Scan stopped unexpectedly.", throwable);
                warn("Scan stopped due to an error. Check config/autoemc/autoemc-debug.log.");
                job = null;
            }
        }

        // When the countdown reaches zero it is reset to -1 before running, so the reload happens
        // once; if server is null the reload is dropped but the countdown still ends.
        if (reloadCountdown >= 0) {
            if (reloadCountdown == 0) {
                reloadCountdown = -1;
                if (server != null) {
                    announce("Running /reload. Restart remains safer for large modpacks.");
                    server.m_129892_().m_230957_(
                            server.m_129893_(),
                            "reload"
                    );
                }
            } else {
                reloadCountdown--;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The join message ignores chatVerbosity: any player who joins with chat notifications on
        // gets the latest status, whatever its tone.
        if (!COMMON.chatNotifications.get()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            player.m_213846_(formatChatMessage(lastStatus));
        }
    }

    /**
     * The same text is used for console and chat.
     */
    private static void announce(String message) {
        announce(message, message);
    }

    /**
     * lastStatus is set from the chat text, not the console text, because it is what joining
     * players see.
     */
    private static void announce(String consoleMessage, String chatMessage) {
        String console = "[AutoEMC] " + consoleMessage;
        AutoEMC.LOGGER.info(console);
        AutoEMCFileLogger.info(console);
        lastStatus = "[AutoEMC] " + chatMessage;
        sendChat(lastStatus);
    }

    /**
     * Progress and pass messages always reach the logs and lastStatus, but reach chat only at
     * chatVerbosity 2 or higher; at that level the sendChat verbosity filter cannot drop them.
     */
    private static void detail(String message) {
        String formatted = "[AutoEMC] " + message;
        lastStatus = formatted;
        AutoEMC.LOGGER.info(formatted);
        AutoEMCFileLogger.info(formatted);

        if (COMMON.chatVerbosity.get() >= 2) {
            sendChat(formatted);
        }
    }

    /**
     * Warnings go to the logs at warn level and to chat through sendChat's usual filters.
     */
    private static void warn(String message) {
        String formatted = "[AutoEMC] " + message;
        lastStatus = formatted;
        AutoEMC.LOGGER.warn(formatted);
        AutoEMCFileLogger.warn(formatted);
        sendChat(formatted);
    }

    /**
     * Messages are dropped when there is no server or chat notifications are off. At chatVerbosity
     * 0 or below, tones marked as stage summaries (the six step tones and INFO) are also dropped.
     * For example, "Step 3/6 — Gave base materials..." is suppressed there, while "Complete — ..."
     * (DONE) and "Skipped: ..." (SKIPPED) are still sent.
     */
    private static void sendChat(String message) {
        if (server == null || !COMMON.chatNotifications.get()) {
            return;
        }

        // The prefix is stripped only for classification; the full message, prefix included, is
        // what gets formatted and sent.
        String body = message != null && message.startsWith("[AutoEMC] ")
                ? message.substring("[AutoEMC] ".length())
                : String.valueOf(message);
        ChatTone tone = ChatTone.forMessage(body);

        if (COMMON.chatVerbosity.get() <= 0 && tone.isStageSummary) {
            return;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_213846_(formatChatMessage(message));
        }
    }

    /**
     * Each tone pairs a chat label and marker with a label colour and a body colour.
     * isStageSummary marks the tones that sendChat hides at the lowest verbosity.
     */
    private enum ChatTone {
        START("START", "▶", ChatFormatting.GOLD, ChatFormatting.YELLOW, false),
        STEP_1("1/6 CHECK", "»", ChatFormatting.AQUA, ChatFormatting.WHITE, true),
        STEP_2("2/6 RECIPES", "»", ChatFormatting.GOLD, ChatFormatting.WHITE, true),
        STEP_3("3/6 SOURCES", "»", ChatFormatting.GREEN, ChatFormatting.WHITE, true),
        STEP_4("4/6 CHAIN", "»", ChatFormatting.LIGHT_PURPLE, ChatFormatting.WHITE, true),
        STEP_5("5/6 FALLBACK", "»", ChatFormatting.YELLOW, ChatFormatting.WHITE, true),
        STEP_6("6/6 UPGRADE", "»", ChatFormatting.BLUE, ChatFormatting.WHITE, true),
        DONE("DONE", "✓", ChatFormatting.GREEN, ChatFormatting.GREEN, false),
        RELOAD("RELOAD", "↻", ChatFormatting.LIGHT_PURPLE, ChatFormatting.LIGHT_PURPLE, false),
        WARNING("WARN", "!", ChatFormatting.YELLOW, ChatFormatting.YELLOW, false),
        ERROR("ERROR", "×", ChatFormatting.RED, ChatFormatting.RED, false),
        SKIPPED("SKIP", "—", ChatFormatting.DARK_GRAY, ChatFormatting.GRAY, false),
        INFO("INFO", "•", ChatFormatting.GRAY, ChatFormatting.WHITE, true);

        private final String label;
        private final String marker;
        private final ChatFormatting labelColor;
        private final ChatFormatting messageColor;
        private final boolean isStageSummary;

        ChatTone(
                String label,
                String marker,
                ChatFormatting labelColor,
                ChatFormatting messageColor,
                boolean isStageSummary
        ) {
            this.label = label;
            this.marker = marker;
            this.labelColor = labelColor;
            this.messageColor = messageColor;
            this.isStageSummary = isStageSummary;
        }

        /**
         * Classifies by message prefix, checked in order, so the step prefixes decide before the
         * generic words do. For example, "Step 1/6 complete — ..." maps to STEP_1, not DONE.
         * Anything unmatched, or null, is INFO.
         */
        private static ChatTone forMessage(String message) {
            if (message == null) {
                return INFO;
            }

            if (message.startsWith("Step 1/6")) {
                return STEP_1;
            }

            if (message.startsWith("Step 2/6")) {
                return STEP_2;
            }

            if (message.startsWith("Step 3/6")) {
                return STEP_3;
            }

            if (message.startsWith("Step 4/6")) {
                return STEP_4;
            }

            if (message.startsWith("Step 5/6")) {
                return STEP_5;
            }

            if (message.startsWith("Step 6/6")) {
                return STEP_6;
            }

            if (message.startsWith("Starting")) {
                return START;
            }

            if (message.startsWith("Complete") || message.startsWith("Completed")) {
                return DONE;
            }

            if (message.startsWith("Running /reload")) {
                return RELOAD;
            }

            if (message.startsWith("Skipped")) {
                return SKIPPED;
            }

            if (message.startsWith("Scan stopped") || message.startsWith("Failed")) {
                return ERROR;
            }

            if (message.startsWith("Only ") || message.startsWith("Warning")) {
                return WARNING;
            }

            return INFO;
        }

        /**
         * Cuts everything up to and including the first " — " from step messages, because the tone
         * label already shows the step. For example, "Step 4/6 — Re-solving recipes..." becomes
         * "Re-solving recipes...". The 3 is the length of " — ", and messages without that
         * separator or not starting with "Step " are returned whole.
         */
        private String removeStepPrefix(String message) {
            if (!message.startsWith("Step ")) {
                return message;
            }

            int separator = message.indexOf(" — ");
            return separator < 0 ? message : message.substring(separator + 3);
        }
    }

    /**
     * Builds the chat line from four pieces in order: a bold "[AutoEMC]" prefix, the tone label,
     * the marker and the body in the tone's message colour. Both sendChat and the join handler use
     * it, so both show the same layout.
     */
    private static Component formatChatMessage(String message) {
        String body = message != null && message.startsWith("[AutoEMC] ")
                ? message.substring("[AutoEMC] ".length())
                : String.valueOf(message);
        ChatTone tone = ChatTone.forMessage(body);
        // The step prefix is removed after the tone is chosen, because classification needs the
        // "Step n/6" text.
        body = tone.removeStepPrefix(body);

        Component prefix = Component.m_237113_("[AutoEMC]")
                .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
        Component phase = Component.m_237113_(" " + tone.label + " ")
                .m_130944_(tone.labelColor, ChatFormatting.BOLD);
        Component marker = Component.m_237113_(tone.marker + " ")
                .m_130944_(tone.labelColor, ChatFormatting.BOLD);
        Component bodyComponent = Component.m_237113_(body)
                .m_130940_(tone.messageColor);

        return prefix.m_6881_().m_7220_(phase).m_7220_(marker).m_7220_(bodyComponent);
    }

    /**
     * Phases run in this order with two shortcuts: LOAD_RECIPES jumps to FINAL_FALLBACK when no
     * recipes are usable, and SOLVE_KNOWN goes straight to FINAL_FALLBACK when seeding is off or
     * blocked. FINAL_FALLBACK skips to WRITE when no post-fallback upgrade is needed.
     */
    private enum Phase {
        PROJECTE_VALUES,
        LOAD_RECIPES,
        SOLVE_KNOWN,
        SEED_SOURCES,
        SOLVE_SEEDED,
        FINAL_FALLBACK,
        REPRICE_FALLBACK_OUTPUTS,
        WRITE
    }

    /**
     * Holds all working state for one scan. tick runs one bounded slice of the current phase, and
     * each phase resets the cursors it needs before handing over to the next.
     */
    private static final class ScanJob {
        private final Object proxy;
        private final List<Item> items;
        private final TreeSet<String> itemIds;
        private final String registryHash;
        private final String signature;

        /**
         * Tier, baseline and tag rules are read from config once per job; the other settings are
         * read live on each use, so changes to those take effect mid-scan.
         */
        private final TierRules tiers;
        private final BaselineRules baselineRules;
        private final TagFallbackRules tagFallbackRules;
        /**
         * Keyed by normalized id; tickProjectEValues removes an entry when another EMC source
         * takes over that item, and the map is passed on to the write step.
         */
        private final Map<String, Long> autoGeneratedValues;

        /**
         * Every value the solver may use, keyed by item id: ProjectE values from step 1 plus every
         * value this job assigns.
         */
        private final Map<String, Long> values = new HashMap<>();
        private final Set<String> missing = new HashSet<>();
        /**
         * Outputs of usable recipes; seeding skips these so they are priced from their recipes
         * instead.
         */
        private final Set<String> recipeOutputs = new HashSet<>();
        private final Set<String> smithingOutputs = new HashSet<>();

        /**
         * Only recipes with exactly one ingredient slot are indexed, keyed by each option in that
         * slot; reverseSingleInputRecipeFloor reads it.
         */
        private final Map<String, List<RecipeData>> singleInputRecipesByInput =
                new HashMap<>();

        /**
         * Entries to write. Recipe, seed and reprice steps key them by item id; the final fallback
         * keys them by stackToNss of each stack.
         */
        private final Map<String, Long> generated = new HashMap<>();
        /**
         * Item ids first priced by the final fallback; only these are candidates for the step-6
         * reprice.
         */
        private final Set<String> finalFallbackOutputs = new HashSet<>();

        private List<RecipeData> recipes = new ArrayList<>();
        /**
         * Lowercased output id mapped to the highest tier among that output and its direct recipe
         * inputs.
         */
        private Map<String, Integer> inheritedTiers = new HashMap<>();

        private Phase phase = Phase.PROJECTE_VALUES;

        /**
         * itemIndex serves the three item phases and recipeIndex serves the three recipe phases;
         * each phase transition resets the cursor the next phase uses.
         */
        private int itemIndex = 0;
        private int recipeIndex = 0;
        private int recipePass = 1;
        private int changesThisPass = 0;
        private int unresolved = 0;

        /**
         * -1 means nothing has been reported yet in this phase, so the next progress call always
         * prints.
         */
        private int lastProgressPercent = -1;
        private int currentBatchSize;
        private int postFallbackPass = 1;
        private int postFallbackTotalRaised = 0;
        private int cyclicFallbackItems = 0;
        private int recipeValuesFoundInPhase = 0;
        /**
         * Dependency depth of each final-fallback output, from preparePostFallbackLevels; an
         * output without an entry cannot use other fallback outputs as inputs.
         */
        private final Map<String, Integer> postFallbackLevels = new HashMap<>();
        /**
         * repriceSnapshot freezes values at the start of each step-6 pass so every recipe in a
         * pass sees the same inputs. recipeReprices collects the best raise per output and is
         * applied only when the pass ends.
         */
        private Map<String, Long> repriceSnapshot = null;
        private Map<String, Long> recipeReprices = null;

        private ScanJob(
                Object proxy,
                List<Item> items,
                TreeSet<String> itemIds,
                String registryHash,
                String signature
        ) {
            this.proxy = proxy;
            this.items = items;
            this.itemIds = itemIds;
            this.registryHash = registryHash;
            this.signature = signature;
            this.tiers = TierRules.fromConfig();
            this.baselineRules = BaselineRules.fromConfig();
            this.tagFallbackRules = TagFallbackRules.fromConfig();
            this.autoGeneratedValues = EMCAutoFiller.readAutoGeneratedValues();
            // The job starts at the configured maximum batch; afterTick only lowers it from there
            // when adaptive sizing is on.
            this.currentBatchSize = COMMON.itemsPerTick.get();
        }

        /**
         * Runs one slice of the current phase; each handler sets phase itself when its work is
         * done.
         */
        private void tick() {
            switch (phase) {
                case PROJECTE_VALUES -> tickProjectEValues();
                case LOAD_RECIPES -> tickLoadRecipes();
                case SOLVE_KNOWN -> tickSolveKnown();
                case SEED_SOURCES -> tickSeedSources();
                case SOLVE_SEEDED -> tickSolveSeeded();
                case FINAL_FALLBACK -> tickFinalFallback();
                case REPRICE_FALLBACK_OUTPUTS -> tickRepriceFallbackOutputs();
                case WRITE -> tickWrite();
            }
        }

        /**
         * With adaptive sizing off, the batch is reset to the config value on every call, so edits
         * apply at once. The floor of 1 guarantees each tick advances the cursor even if the
         * config is 0.
         */
        private int batchSize() {
            if (!COMMON.adaptiveBatchSizing.get()) {
                currentBatchSize = COMMON.itemsPerTick.get();
            }

            return Math.max(1, currentBatchSize);
        }

        /**
         * Halves the batch when a tick ran over target and grows it by a quarter (at least 1) when
         * it ran under half the target, capped at itemsPerTick. For example, with a 5 ms target
         * and batch 64, an 8 ms tick gives 32; a following 2 ms tick gives 32 + 8 = 40. Between
         * half the target and the target the size is left alone.
         */
        private void afterTick(long elapsedNanos) {
            if (!COMMON.adaptiveBatchSizing.get()) {
                return;
            }

            int configuredMaximum = COMMON.itemsPerTick.get();
            double targetMs = COMMON.adaptiveBatchTargetMs.get();
            double elapsedMs = elapsedNanos / 1_000_000.0D;

            if (server != null) {
                // The larger of the step's own time and the server value from m_129903_ is used,
                // so the batch also shrinks when the tick as a whole is slow.
                elapsedMs = Math.max(elapsedMs, server.m_129903_());
            }

            if (elapsedMs > targetMs && currentBatchSize > 1) {
                currentBatchSize = Math.max(1, currentBatchSize / 2);
            } else if (elapsedMs < targetMs * 0.50D && currentBatchSize < configuredMaximum) {
                currentBatchSize = Math.min(
                        configuredMaximum,
                        currentBatchSize + Math.max(1, currentBatchSize / 4)
                );
            }
        }

        /**
         * Reads the ProjectE value of each item's default stack, batch by batch, and sorts each
         * item into values or missing.
         */
        private void tickProjectEValues() {
            int limit = Math.min(items.size(), itemIndex + batchSize());

            while (itemIndex < limit) {
                Item item = items.get(itemIndex++);
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);

                // Unregistered items and stacks for which m_41619_ is true are skipped and end up
                // in neither values nor missing.
                if (id == null) {
                    continue;
                }

                ItemStack stack = new ItemStack(item);

                if (stack.m_41619_()) {
                    continue;
                }

                String itemId = id.toString();
                long currentValue = ProjectECompat.getValue(proxy, stack);

                if (isAutoGeneratedId(itemId, autoGeneratedValues)) {
                    Long lastGeneratedValue = autoGeneratedValue(itemId, autoGeneratedValues);

                    if (lastGeneratedValue != null
                            && currentValue > 0L
                            && currentValue != lastGeneratedValue) {

                        values.put(itemId, currentValue);
                        // Removed under the normalized key so later lookups in this job, including
                        // the final-fallback check and the write step, stop treating the item as
                        // AutoEMC's.
                        autoGeneratedValues.remove(normalizeGeneratedId(itemId));

                        AutoEMCFileLogger.info(
                                "[AutoEMC] Released "
                                        + itemId
                                        + " because another EMC source now reports "
                                        + currentValue
                                        + " instead of AutoEMC's last value "
                                        + lastGeneratedValue
                                        + "."
                        );

                        continue;
                    }

                    missing.add(itemId);
                    continue;
                }

                // Items never generated by this mod count as known only with a positive value;
                // zero or negative puts them in missing.
                if (currentValue > 0L) {
                    values.put(itemId, currentValue);

                } else {
                    missing.add(itemId);
                }
            }

            progress(
                    "Step 1/6 — Checking existing ProjectE EMC",
                    itemIndex,
                    items.size(),
                    "items"
            );

            // After the last batch the phase ends. The summary counts items - missing as already
            // valued, then the job moves on to recipe loading.
            if (itemIndex >= items.size()) {
                announce(
                        "Step 1/6 complete — "
                                + (items.size() - missing.size())
                                + " items already have ProjectE EMC; "
                                + missing.size()
                                + " still need a value.",
                        "Step 1/6 — Checked items: "
                                + missing.size()
                                + " still need a value."
                );

                detail("Step 2/6 — Reading loaded recipes.");
                phase = Phase.LOAD_RECIPES;
            }
        }

        /**
         * Loads and indexes all recipes in one tick, not in batches. With solveRecipes off the
         * list is empty, so the job goes straight to the final fallback.
         */
        private void tickLoadRecipes() {
            if (!COMMON.solveRecipes.get()) {
                recipes = new ArrayList<>();

            } else {
                recipes = EMCAutoFiller.readRecipes(server);
            }

            // The output sets and the single-input index are rebuilt from the list just loaded, so
            // they always match recipes.
            recipeOutputs.clear();
            smithingOutputs.clear();
            singleInputRecipesByInput.clear();
            int smithingRecipes = 0;

            for (RecipeData recipe : recipes) {
                recipeOutputs.add(recipe.output);
                indexSingleInputRecipe(recipe);

                if (recipe.smithing) {
                    smithingOutputs.add(recipe.output);
                    smithingRecipes++;
                }
            }

            // Computed once from the full recipe list before any solving, so every later tier
            // lookup sees inherited tiers.
            inheritedTiers = EMCAutoFiller.findInheritedTiers(recipes, tiers);

            int minimumRecipes =
                    COMMON.minimumUsableRecipesBeforeFallback.get();

            // Too few recipes only warns here; the same test in recipeRegistryHealthy later blocks
            // seeding and final fallback.
            if (COMMON.solveRecipes.get() && recipes.size() < minimumRecipes) {
                warn(
                        "Only "
                                + recipes.size()
                                + " usable recipes loaded; normal fallback will be blocked by safety guard (minimum "
                                + minimumRecipes
                                + ")."
                );

            } else {
                announce(
                        "Step 2/6 complete — "
                                + recipes.size()
                                + " usable recipes loaded, including "
                                + smithingRecipes
                                + " Smithing Table recipes with both base and addition inputs.",
                        "Step 2/6 — Loaded "
                                + recipes.size()
                                + " recipes."
                );
            }

            // With no recipes there is nothing to solve or reprice, so the job goes straight to
            // the final fallback with a fresh item cursor.
            if (recipes.isEmpty()) {
                itemIndex = 0;
                lastProgressPercent = -1;
                phase = Phase.FINAL_FALLBACK;
                return;
            }

            // Pass counters and the per-phase total start fresh for the known-value solve.
            recipeIndex = 0;
            recipePass = 1;
            changesThisPass = 0;
            recipeValuesFoundInPhase = 0;
            lastProgressPercent = -1;

            detail(
                    "Step 2/6 — Recipe solving from ProjectE values: pass 1/"
                            + COMMON.maxRecipePasses.get()
                            + " started."
            );

            phase = Phase.SOLVE_KNOWN;
        }

        /**
         * Step 2 solves only from ProjectE values and values found in earlier passes; seeded
         * values do not exist yet.
         */
        private void tickSolveKnown() {
            solveRecipeBatch("Step 2/6 — ProjectE recipe pass ", false);
        }

        /**
         * Gives a fallback value to missing items that no usable recipe produces, so recipe
         * outputs are left to be priced from these seeds in step 4.
         */
        private void tickSeedSources() {
            int limit = Math.min(items.size(), itemIndex + batchSize());

            while (itemIndex < limit) {
                Item item = items.get(itemIndex++);
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);

                if (id == null) {
                    continue;
                }

                String itemId = id.toString();

                if (!missing.contains(itemId)) {
                    continue;
                }

                if (values.containsKey(itemId)) {
                    continue;
                }

                // Recipe outputs are not seeded even when their recipes failed in step 2; they are
                // left to the seeded solve or the final fallback.
                if (recipeOutputs.contains(itemId)) {
                    continue;
                }

                ItemStack stack = new ItemStack(item);

                if (stack.m_41619_()) {
                    continue;
                }

                // setGenerated writes into values too, which is what lets step 4's recipes use
                // these seeds as inputs.
                setGenerated(itemId, fallbackValueFor(itemId, stack));
            }

            progress(
                    "Step 3/6 — Seeding raw/source materials",
                    itemIndex,
                    items.size(),
                    "items"
            );

            if (itemIndex >= items.size()) {
                announce(
                        "Step 3/6 complete — "
                                + "source materials received fallback EMC once.",
                        "Step 3/6 — Gave base materials a starting value."
                );

                // The recipe cursor and pass counters restart so step 4 walks every recipe again
                // with the seeded values.
                detail("Step 4/6 — Re-solving recipes using those source values.");
                recipeIndex = 0;
                recipePass = 1;
                changesThisPass = 0;
                recipeValuesFoundInPhase = 0;
                lastProgressPercent = -1;
                phase = Phase.SOLVE_SEEDED;
            }
        }

        private void tickSolveSeeded() {
            solveRecipeBatch("Step 4/6 — Seeded recipe pass ", true);
        }

        /**
         * Shared by steps 2 and 4. Each missing output is solved at most once, because a solved
         * output lands in values and later recipes for it are skipped. Values set earlier in a
         * pass are visible to later recipes in the same pass, so a chain listed in order can
         * resolve in one pass. Passes repeat while a pass finds something, up to maxRecipePasses.
         */
        private void solveRecipeBatch(String label, boolean seededPass) {
            int limit = Math.min(recipes.size(), recipeIndex + batchSize());
            boolean preferHighest =
                    COMMON.allowRecipeValueIncrease.get();

            while (recipeIndex < limit) {
                RecipeData recipe = recipes.get(recipeIndex++);

                if (!missing.contains(recipe.output)) {
                    continue;
                }

                if (values.containsKey(recipe.output)) {
                    continue;
                }

                // recipeCost returns null when any ingredient slot has no positively valued
                // option, so the recipe is retried on a later pass.
                Long cost =
                        recipeCost(recipe, values, preferHighest);

                if (cost == null || cost <= 0L) {
                    continue;
                }

                // The result is raised to the tier minimum. For example, a cost of 40 for an
                // output with STRONG tier and a strong minimum of 1000 gives 1000; tier 0 has
                // minimum 0, so the cost stands.
                int tier = getTierFor(recipe.output);
                long value = Math.max(cost, tierMinimum(tier));

                setGenerated(recipe.output, value);

                if (recipe.smithing) {
                    AutoEMCFileLogger.smithingSolved(
                            recipe.output,
                            value,
                            "recipe solve",
                            describeIngredients(recipe.ingredients)
                    );
                }

                changesThisPass++;
            }

            progress(
                    label + recipePass + "/" + COMMON.maxRecipePasses.get(),
                    recipeIndex,
                    recipes.size(),
                    "recipes"
            );

            // The pass is not finished until every recipe has been visited across as many ticks as
            // needed.
            if (recipeIndex < recipes.size()) {
                return;
            }

            recipeValuesFoundInPhase += changesThisPass;

            detail(
                    label
                            + recipePass
                            + "/"
                            + COMMON.maxRecipePasses.get()
                            + " complete — "
                            + changesThisPass
                            + " new item values found."
            );

            // Another pass runs only if this pass found something and the limit allows one; a pass
            // with zero changes ends the phase.
            if (changesThisPass > 0 && recipePass < COMMON.maxRecipePasses.get()) {
                recipePass++;
                recipeIndex = 0;
                changesThisPass = 0;
                lastProgressPercent = -1;

                detail(
                        label
                                + recipePass
                                + "/"
                                + COMMON.maxRecipePasses.get()
                                + " started."
                );

                return;
            }

            // Seeding follows only the step-2 solve, and only when seeding and fallback are both
            // enabled and enough recipes loaded. After the seeded solve, or when seeding is not
            // allowed, the job goes to the final fallback.
            if (!seededPass
                    && COMMON.seedFallbackMaterialsForRecipes.get()
                    && COMMON.useFallbackForUnsolvable.get()
                    && recipeRegistryHealthy()) {

                itemIndex = 0;
                lastProgressPercent = -1;
                announce(
                        "Step 3/6 — Finding source materials with no recipe output.",
                        "Step 3/6 — Found "
                                + recipeValuesFoundInPhase
                                + " values from recipes. Looking for base materials next..."
                );

                phase = Phase.SEED_SOURCES;

            } else {
                itemIndex = 0;
                lastProgressPercent = -1;
                announce(
                        "Step 5/6 — Assigning fallback EMC only where a recipe still could not solve the item.",
                        "Step 5/6 — Found "
                                + recipeValuesFoundInPhase
                                + " values from recipes. Filling in the rest..."
                );
                phase = Phase.FINAL_FALLBACK;
            }
        }

        /**
         * Prices every item still missing with no value. When fallback is disabled or too few
         * recipes loaded, the loop still walks the items but assigns nothing, so those items stay
         * unresolved.
         */
        private void tickFinalFallback() {
            int limit = Math.min(items.size(), itemIndex + batchSize());
            boolean fallbackSafe =
                    COMMON.useFallbackForUnsolvable.get() && recipeRegistryHealthy();
            boolean stacksAvailable =
                    COMMON.scanNbtVariants.get()
                            || COMMON.runNbtPassAfterBasicPass.get();

            while (itemIndex < limit) {
                Item item = items.get(itemIndex++);
                ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(item);

                if (itemKey == null) {
                    continue;
                }

                String itemId = itemKey.toString();

                if (!missing.contains(itemId)) {
                    continue;
                }

                if (values.containsKey(itemId)) {
                    continue;
                }

                if (!fallbackSafe) {
                    continue;
                }

                for (ItemStack stack : collectStacks(item, stacksAvailable)) {
                    if (stack.m_41619_()) {
                        continue;
                    }

                    String nss = stackToNss(stack);

                    if (
                            ProjectECompat.hasValue(
                                    proxy,
                                    stack
                            )
                                    && !EMCAutoFiller.isAutoGeneratedId(
                                    nss,
                                    autoGeneratedValues
                            )
                                    && !EMCAutoFiller.isAutoGeneratedId(
                                    itemId,
                                    autoGeneratedValues
                            )
                                    || generated.containsKey(nss)
                    ) {
                        continue;
                    }

                    long value =
                            fallbackValueFor(itemId, stack);

                    // The entry is keyed by the stack string, while values and
                    // finalFallbackOutputs use the item id; only the first priced stack per item
                    // sets the item's value.
                    generated.put(nss, value);

                    if (!values.containsKey(itemId)) {
                        values.put(itemId, value);
                        finalFallbackOutputs.add(itemId);
                        if (isSmithingOutput(itemId)) {
                            AutoEMCFileLogger.smithingFallback(
                                    itemId,
                                    value,
                                    "No complete usable Smithing Table value was available before final fallback."
                            );
                        }
                    }
                }
            }

            progress(
                    "Step 5/6 — Assigning final fallback EMC",
                    itemIndex,
                    items.size(),
                    "items"
            );

            if (itemIndex >= items.size()) {
                // Unresolved is counted after the fallback, so it holds only items that received
                // no value at all.
                unresolved = countUnresolved();

                // Step 6 needs the option enabled, some recipes, and at least one fallback-priced
                // item; otherwise the job writes at once.
                if (
                        COMMON.postFallbackRecipeUpgrade.get()
                                && !recipes.isEmpty()
                                && !finalFallbackOutputs.isEmpty()
                ) {
                    recipeIndex = 0;
                    postFallbackPass = 1;
                    postFallbackTotalRaised = 0;
                    lastProgressPercent = -1;
                    repriceSnapshot = null;
                    recipeReprices = null;

                    announce(
                            "Step 5/6 complete — final fallback values assigned. "
                                    + "Step 6/6 will now improve those values through recipe chains.",
                            "Step 5/6 — Filled in remaining items. Refining those values now..."
                    );

                    phase = Phase.REPRICE_FALLBACK_OUTPUTS;

                } else {
                    announce(
                            "Step 5/6 complete — no post-fallback recipe upgrade was needed.",
                            "Step 5/6 — Filled in the remaining items."
                    );

                    phase = Phase.WRITE;
                }
            }
        }

        /**
         * Raises fallback-priced outputs whose recipes now cost more than their fallback, one pass
         * at a time. Only increases are kept, and each output keeps the highest candidate found in
         * a pass. All raises of a pass are applied together at its end, so one pass never reads
         * its own results.
         */
        private void tickRepriceFallbackOutputs() {
            // True at the start of every pass, because the pass-end code clears the snapshot and
            // resets the cursor.
            if (recipeIndex == 0 && repriceSnapshot == null) {
                startPostFallbackPass();
            }

            int limit =
                    Math.min(
                            recipes.size(),
                            recipeIndex + batchSize()
                    );

            boolean preferHighest =
                    COMMON.allowRecipeValueIncrease.get();

            while (recipeIndex < limit) {
                RecipeData recipe =
                        recipes.get(recipeIndex++);

                String output = recipe.output;

                if (!finalFallbackOutputs.contains(output)) {
                    continue;
                }

                // Costs are taken from the frozen snapshot, not the live map, so recipe order
                // within a pass does not change the result.
                Long cost =
                        postFallbackRecipeCost(
                                recipe,
                                repriceSnapshot,
                                preferHighest
                        );

                if (cost == null || cost <= 0L) {
                    continue;
                }

                long currentValue =
                        values.containsKey(output)
                                ? values.get(output)
                                : 0L;

                // The candidate is raised to the output's tier minimum just as in the recipe
                // solve.
                long candidate =
                        Math.max(
                                cost,
                                tierMinimum(
                                        getTierFor(output)
                                )
                        );

                if (candidate <= currentValue) {
                    continue;
                }

                Long previousReprice =
                        recipeReprices.get(output);

                // Several recipes can yield the same output; only a candidate higher than the best
                // earlier one in this pass replaces it.
                if (
                        previousReprice != null
                                && candidate <= previousReprice
                ) {
                    continue;
                }

                recipeReprices.put(output, candidate);

                if (recipe.smithing) {
                    AutoEMCFileLogger.smithingSolved(
                            output,
                            candidate,
                            "post-fallback recipe reprice",
                            describeIngredients(recipe.ingredients)
                    );
                }
            }

            progress(
                    "Step 6/6 — Upgrading fallback recipe outputs: pass "
                            + postFallbackPass
                            + "/"
                            + COMMON.maxRecipePasses.get(),
                    recipeIndex,
                    recipes.size(),
                    "recipes"
            );

            if (recipeIndex < recipes.size()) {
                return;
            }

            // Each stored reprice is above the output's value at pass start, so every entry counts
            // as one raised value.
            int raised = 0;

            for (Map.Entry<String, Long> entry : recipeReprices.entrySet()) {
                // setGenerated updates both values and generated, so the next pass's snapshot
                // already holds the raised inputs.
                setGenerated(entry.getKey(), entry.getValue());
                raised++;
            }

            postFallbackTotalRaised += raised;

            detail(
                    "Step 6/6 — Post-fallback recipe pass "
                            + postFallbackPass
                            + "/"
                            + COMMON.maxRecipePasses.get()
                            + " complete — "
                            + raised
                            + " values increased."
            );

            // A new pass is worth running only when something rose, since raised inputs can lift
            // outputs further down the chain.
            if (raised > 0 && postFallbackPass < COMMON.maxRecipePasses.get()) {
                postFallbackPass++;
                recipeIndex = 0;
                lastProgressPercent = -1;
                repriceSnapshot = null;
                recipeReprices = null;

                detail(
                        "Step 6/6 — Starting pass "
                                + postFallbackPass
                                + "/"
                                + COMMON.maxRecipePasses.get()
                                + " so upgraded components can feed their downstream recipes."
                );

                return;
            }

            // A pass that raised nothing stops the loop; otherwise the loop ended because
            // postFallbackPass reached maxRecipePasses.
            String stopReason = raised == 0
                    ? "no further increases were possible"
                    : "the configured pass limit was reached";
            announce(
                    "Step 6/6 complete — "
                            + postFallbackTotalRaised
                            + " fallback values increased across "
                            + postFallbackPass
                            + " pass(es); "
                            + stopReason
                            + "."
                            + (cyclicFallbackItems > 0
                            ? " " + cyclicFallbackItems
                            + " cyclic fallback item(s) were kept safe from recipe-loop inflation."
                            : ""),
                    "Step 6/6 — Improved "
                            + postFallbackTotalRaised
                            + " values using recipe chains."
            );

            repriceSnapshot = null;
            recipeReprices = null;
            phase = Phase.WRITE;
        }

        /**
         * Takes a fresh snapshot and an empty reprice map for each pass; dependency levels and the
         * intro message are prepared only on the first pass.
         */
        private void startPostFallbackPass() {
            repriceSnapshot = new HashMap<>(values);
            recipeReprices = new HashMap<>();

            if (postFallbackPass == 1) {
                preparePostFallbackLevels();
                detail(
                        "Step 6/6 — Rechecking fallback outputs through recipe chains. "
                                + "Only increases are allowed; recipe cycles are blocked."
                );
            }
        }

        // Orders fallback outputs by dependency depth; outputs left without a level are part of a recipe cycle.
        private void preparePostFallbackLevels() {
            postFallbackLevels.clear();
            cyclicFallbackItems = 0;

            // Edges run from a dependency to the output that needs it; indegree counts distinct
            // dependencies per fallback output.
            Map<String, Set<String>> outgoing = new HashMap<>();
            Map<String, Integer> indegree = new HashMap<>();

            for (String output : finalFallbackOutputs) {
                outgoing.put(output, new HashSet<>());
                indegree.put(output, 0);
            }

            for (RecipeData recipe : recipes) {
                if (!finalFallbackOutputs.contains(recipe.output)) {
                    continue;
                }

                Set<String> dependencies = getFallbackDependencies(recipe);

                for (String dependency : dependencies) {
                    if (dependency.equals(recipe.output)) {
                        continue;
                    }

                    Set<String> targets = outgoing.get(dependency);

                    // The Set keeps an edge from being counted twice when several recipes for one
                    // output share a dependency; dependencies that are not fallback outputs have
                    // no entry and add no edge.
                    if (targets != null && targets.add(recipe.output)) {
                        indegree.put(
                                recipe.output,
                                indegree.get(recipe.output) + 1
                        );
                    }
                }
            }

            // A queue-based topological walk. Outputs with no fallback dependencies start at level
            // 0, and each output gets one more than its deepest dependency. For example, A with no
            // fallback inputs is 0, B made from A is 1, and C made from A and B is 2.
            Deque<String> queue = new ArrayDeque<>();

            for (Map.Entry<String, Integer> entry : indegree.entrySet()) {
                if (entry.getValue() == 0) {
                    postFallbackLevels.put(entry.getKey(), 0);
                    queue.addLast(entry.getKey());
                }
            }

            while (!queue.isEmpty()) {
                String current = queue.removeFirst();
                int level = postFallbackLevels.get(current);

                for (String target : outgoing.get(current)) {
                    int nextLevel = Math.max(
                            postFallbackLevels.containsKey(target)
                                    ? postFallbackLevels.get(target)
                                    : 0,
                            level + 1
                    );

                    postFallbackLevels.put(target, nextLevel);

                    int remaining = indegree.get(target) - 1;
                    indegree.put(target, remaining);

                    // A target is queued only when its last dependency has been handled. Outputs
                    // in a cycle never reach zero, and neither do outputs fed through one, so they
                    // get no level.
                    if (remaining == 0) {
                        queue.addLast(target);
                    }
                }
            }

            for (String output : finalFallbackOutputs) {
                if (!postFallbackLevels.containsKey(output)) {
                    cyclicFallbackItems++;
                }
            }
        }

        /**
         * A slot adds no dependency when any of its options has a value from outside the final
         * fallback (ProjectE, recipe-solved or seeded). Otherwise every fallback-priced option in
         * that slot becomes a dependency. For example, a slot offering iron with a ProjectE value
         * or fallback item X adds nothing.
         */
        private Set<String> getFallbackDependencies(RecipeData recipe) {
            Set<String> dependencies = new HashSet<>();

            for (IngredientData ingredient : recipe.ingredients) {
                boolean hasExternalValue = false;

                for (String option : ingredient.options) {
                    if (
                            values.containsKey(option)
                                    && !finalFallbackOutputs.contains(option)
                    ) {
                        hasExternalValue = true;
                        break;
                    }
                }

                if (hasExternalValue) {
                    continue;
                }

                for (String option : ingredient.options) {
                    if (finalFallbackOutputs.contains(option)) {
                        dependencies.add(option);
                    }
                }
            }

            return dependencies;
        }

        /**
         * Works like recipeCost, but a fallback-priced input counts only if its level is strictly
         * below the output's. For example, an output at level 2 may use a level-1 input but not
         * another level-2 one. An output with no level, or an input with none, never uses that
         * input, which keeps cycles from feeding on themselves.
         */
        private Long postFallbackRecipeCost(
                RecipeData recipe,
                Map<String, Long> availableValues,
                boolean preferHighestOption
        ) {
            Integer currentLevel =
                    postFallbackLevels.get(recipe.output);

            long total = 0L;

            for (IngredientData ingredient : recipe.ingredients) {
                Long chosen = null;

                for (String input : ingredient.options) {
                    Long inputValue =
                            availableValues.get(input);

                    if (inputValue == null
                            || inputValue <= 0L) {
                        continue;
                    }

                    if (
                            finalFallbackOutputs.contains(input)
                    ) {
                        Integer inputLevel =
                                postFallbackLevels.get(input);

                        if (
                                currentLevel == null
                                        || inputLevel == null
                                        || inputLevel >= currentLevel
                        ) {
                            continue;
                        }
                    }

                    if (chosen == null) {
                        chosen = inputValue;

                    } else if (preferHighestOption) {
                        chosen =
                                Math.max(chosen, inputValue);

                    } else {
                        chosen =
                                Math.min(chosen, inputValue);
                    }
                }

                if (chosen == null) {
                    return null;
                }

                // Saturates at Long.MAX_VALUE instead of wrapping to a negative sum.
                if (Long.MAX_VALUE - total < chosen) {
                    return Long.MAX_VALUE;
                }

                total += chosen;
            }

            // Splits the total over the recipe's output count and never returns less than 1. For
            // example, a total of 9 with 4 outputs gives 2.
            return Math.max(
                    1L,
                    total / Math.max(
                            1,
                            recipe.outputCount
                    )
            );
        }

        /**
         * Writes the generated entries and the state file in one tick, then ends the job.
         */
        private void tickWrite() {
            List<CustomEmcJsonEntry> entries = new ArrayList<>();

            for (Map.Entry<String, Long> entry : generated.entrySet()) {
                entries.add(
                        new CustomEmcJsonEntry(
                                entry.getKey(),
                                entry.getValue()
                        )
                );
            }

            int changed =
                    CustomEmcFileWriter.mergeAndWrite(
                            entries,
                            autoGeneratedValues
                    );

            SolveState state = new SolveState();
            state.registryHash = registryHash;
            state.scanSignature = signature;
            state.solverVersion = SOLVER_VERSION;
            // The scan counts as completed unless fallback was wanted but blocked by too few
            // recipes. For example, solveRecipes on, 10 recipes loaded, a minimum of 100 and
            // fallback on gives false, so the next start scans again even with nothing changed.
            state.completed = !COMMON.useFallbackForUnsolvable.get() || recipeRegistryHealthy();
            state.knownProjectEValues =
                    items.size() - missing.size();
            state.missingNormalItems =
                    missing.size();
            state.recipeCount =
                    recipes.size();
            state.recipeSolvedEntries =
                    generated.size();
            state.unresolvedNormalItems =
                    unresolved;
            state.writtenEntries =
                    changed;

            EMCAutoFiller.writeState(state);
            ItemRegistryTracker.writeKnown(itemIds);
            // Cleared before the status message, so a rescan can start as soon as this returns.
            job = null;

            if (changed > 0) {
                if (COMMON.reloadProjectEAfterWrite.get()) {
                    announce(
                            "Complete — wrote or updated "
                                    + changed
                                    + " AutoEMC entries. /reload runs in one second; restart is still preferred."
                    );

                    // onServerTick handles the delay; a write that changed nothing never schedules
                    // a reload.
                    reloadCountdown = RELOAD_DELAY_TICKS;

                } else {
                    announce(
                            "Complete — wrote or updated "
                                    + changed
                                    + " AutoEMC entries. Restart Minecraft/server to load them."
                    );
                }
            } else {
                announce(
                        "Complete — no new AutoEMC entries were needed."
                );
            }
        }

        private boolean isSmithingOutput(String itemId) {
            return smithingOutputs.contains(itemId);
        }

        /**
         * With recipe solving off there is nothing to check, so fallback is always allowed;
         * otherwise the loaded count must reach the configured minimum.
         */
        private boolean recipeRegistryHealthy() {
            return !COMMON.solveRecipes.get()
                    || recipes.size()
                    >= COMMON.minimumUsableRecipesBeforeFallback.get();
        }

        /**
         * The higher of the output's own tier and its inherited tier. The inherited map uses
         * lowercased keys, so the lookup lowercases too.
         */
        private int getTierFor(String itemId) {
            int directTier = tiers.getTier(itemId);

            Integer inheritedTier =
                    inheritedTiers.get(
                            itemId.toLowerCase(Locale.ROOT)
                    );

            return inheritedTier == null
                    ? directTier
                    : Math.max(
                    directTier,
                    inheritedTier
            );
        }

        /**
         * Tier 0, or any tier the rules do not know, has minimum 0, so no floor applies.
         */
        private long tierMinimum(int tier) {
            return tiers.minimum(tier);
        }

        /**
         * A recipe with one slot is indexed under every option in that slot. A slot offering a or
         * b indexes the recipe under both.
         */
        private void indexSingleInputRecipe(RecipeData recipe) {
            if (recipe.ingredients.size() != 1) {
                return;
            }

            for (String input : recipe.ingredients.get(0).options) {
                List<RecipeData> recipesForInput =
                        singleInputRecipesByInput.get(input);

                if (recipesForInput == null) {
                    recipesForInput = new ArrayList<>();
                    singleInputRecipesByInput.put(
                            input,
                            recipesForInput
                    );
                }

                recipesForInput.add(recipe);
            }
        }

        /**
         * Uses the rule-based fallback unless the reverse recipe floor is higher.
         */
        private long fallbackValueFor(
                String itemId,
                ItemStack stack
        ) {
            long fallback =
                    EMCAutoFiller.fallbackValue(
                            stack,
                            getTierFor(itemId),
                            tiers,
                            baselineRules,
                            tagFallbackRules
                    );

            Long reverseRecipeFloor =
                    reverseSingleInputRecipeFloor(itemId);

            if (
                    reverseRecipeFloor != null
                            && reverseRecipeFloor > fallback
            ) {
                return reverseRecipeFloor;
            }

            return fallback;
        }

        /**
         * If this item is the only ingredient of a recipe whose output already has a value, the
         * item is worth at least that value times the output count. For example, 1 X to 9 Y with Y
         * at 10 gives X a floor of 90. The largest floor over all such recipes wins. Recipes that
         * produce the item itself are ignored, and outputs still without a value contribute
         * nothing.
         */
        private Long reverseSingleInputRecipeFloor(
                String itemId
        ) {
            List<RecipeData> producedBy =
                    singleInputRecipesByInput.get(itemId);

            if (producedBy == null || producedBy.isEmpty()) {
                return null;
            }

            Long best = null;

            for (RecipeData recipe : producedBy) {
                if (itemId.equals(recipe.output)) {
                    continue;
                }

                Long outputValue =
                        values.get(recipe.output);

                if (outputValue == null || outputValue <= 0L) {
                    continue;
                }

                long inputValue =
                        safeMultiply(
                                outputValue,
                                Math.max(1, recipe.outputCount)
                        );

                if (best == null || inputValue > best) {
                    best = inputValue;
                }
            }

            return best;
        }

        /**
         * Saturates at Long.MAX_VALUE on overflow; a multiplier of 1 or less returns the value
         * unchanged.
         */
        private long safeMultiply(long value, int multiplier) {
            if (multiplier <= 1) {
                return value;
            }

            if (value > Long.MAX_VALUE / multiplier) {
                return Long.MAX_VALUE;
            }

            return value * multiplier;
        }

        /**
         * Writes to both maps: generated for the output file and values so later recipes can use
         * it as an input.
         */
        private void setGenerated(
                String itemId,
                long value
        ) {
            generated.put(itemId, value);
            values.put(itemId, value);

            if (COMMON.logAddedItems.get()) {
                AutoEMC.LOGGER.info(
                        "AutoEMC: {} -> {}",
                        itemId,
                        value
                );
            }
        }

        /**
         * Items in missing that no phase managed to price.
         */
        private int countUnresolved() {
            int count = 0;

            for (String itemId : missing) {
                if (!values.containsKey(itemId)) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Reports at most once per progressUpdatePercent step and never repeats the same percent;
         * 100% is allowed through whatever the interval. For example, with interval 10 and 20%
         * last shown, 25% is skipped and 30% is printed. The long multiply avoids int overflow,
         * and a total of 0 is treated as 1.
         */
        private void progress(
                String label,
                int current,
                int total,
                String unit
        ) {
            int safeTotal = Math.max(1, total);
            int percent =
                    (int) ((current * 100L) / safeTotal);

            int interval =
                    COMMON.progressUpdatePercent.get();

            if (percent == lastProgressPercent) {
                return;
            }

            if (
                    percent < 100
                            && lastProgressPercent >= 0
                            && percent < lastProgressPercent + interval
            ) {
                return;
            }

            lastProgressPercent = percent;
            int remaining = Math.max(0, total - current);

            detail(
                    label
                            + " — "
                            + percent
                            + "% ("
                            + current
                            + "/"
                            + total
                            + " "
                            + unit
                            + ", "
                            + remaining
                            + " remaining)."
            );
        }
    }

    /**
     * Picks one value per ingredient slot from the options with a positive value: the lowest by
     * default, or the highest when preferHighestOption is set. It sums the picks and divides by
     * outputCount. For example, slots [4 or 8] and [2] with 2 outputs give (4+2)/2 = 3, or (8+2)/2
     * = 5 when preferring the highest. Any slot with no valued option makes the recipe unsolvable
     * here.
     */
    private static Long recipeCost(
            RecipeData recipe,
            Map<String, Long> availableValues,
            boolean preferHighestOption
    ) {
        long total = 0L;

        for (IngredientData ingredient : recipe.ingredients) {
            Long chosen = null;

            for (String input : ingredient.options) {
                Long inputValue =
                        availableValues.get(input);

                if (inputValue == null || inputValue <= 0L) {
                    continue;
                }

                if (chosen == null) {
                    chosen = inputValue;

                } else if (preferHighestOption) {
                    chosen =
                            Math.max(
                                    chosen,
                                    inputValue
                            );
                } else {
                    chosen =
                            Math.min(
                                    chosen,
                                    inputValue
                            );
                }
            }

            if (chosen == null) {
                return null;
            }

            if (Long.MAX_VALUE - total < chosen) {
                return Long.MAX_VALUE;
            }

            total += chosen;
        }

        return Math.max(
                1L,
                total / Math.max(
                        1,
                        recipe.outputCount
                )
        );
    }

    /**
     * A throwable during iteration stops the read but keeps the recipes converted so far; single
     * bad recipes are already handled inside toRecipeData.
     */
    private static List<RecipeData> readRecipes(
            MinecraftServer server
    ) {
        List<RecipeData> data = new ArrayList<>();

        try {
            for (
                    Recipe<?> recipe
                    : server.m_129894_()
                    .m_44051_()
            ) {
                RecipeData converted =
                        toRecipeData(recipe);

                if (converted != null) {
                    data.add(converted);
                }
            }

        } catch (Throwable throwable) {
            AutoEMC.LOGGER.warn(
                    "AutoEMC: failed to read loaded recipes.",
                    throwable
            );
            AutoEMCFileLogger.error(
                    "Failed to read loaded recipes.",
                    throwable
            );
        }

        return data;
    }

    /**
     * Turns a recipe into an output id, output count, ingredient slots and a smithing flag. It
     * returns null when m_5598_ is true, the result is empty or unregistered, the recipe is a trim
     * recipe, smithing inputs cannot be read, any slot has no registered item, or no slots remain.
     * Throwables are logged and the recipe is skipped.
     */
    private static RecipeData toRecipeData(
            Recipe<?> recipe
    ) {
        try {
            if (recipe.m_5598_()) {
                return null;
            }

            // Uses the static server, so this depends on server being set before recipes are read.
            ItemStack result =
                    recipe.m_8043_(
                            server.m_206579_()
                    );

            if (result.m_41619_()) {
                return null;
            }

            ResourceLocation output =
                    ForgeRegistries.ITEMS.getKey(
                            result.m_41720_()
                    );

            if (output == null) {
                return null;
            }

            List<IngredientData> ingredients =
                    new ArrayList<>();

            Iterable<Ingredient> recipeIngredients;

            if (recipe instanceof SmithingTrimRecipe) {
                return null;

            } else if (
                    recipe instanceof SmithingTransformRecipe smithingRecipe
            ) {
                recipeIngredients =
                        getSmithingIngredients(smithingRecipe);

                if (recipeIngredients == null) {
                    return null;
                }

            } else {
                recipeIngredients =
                        recipe.m_7527_();
            }

            for (Ingredient input : recipeIngredients) {
                // Slots for which m_43947_ is true are left out; a slot whose items have no
                // registry ids rejects the whole recipe, so no cost is ever built from a partial
                // list.
                if (input == null || input.m_43947_()) {
                    continue;
                }

                IngredientData data =
                        toIngredientData(input);

                if (data == null) {
                    return null;
                }

                ingredients.add(data);
            }

            if (ingredients.isEmpty()) {
                return null;
            }

            RecipeData recipeData =
                    new RecipeData();

            recipeData.output =
                    output.toString();

            // Clamped to at least 1 so every later division by outputCount is safe.
            recipeData.outputCount =
                    Math.max(
                            1,
                            result.m_41613_()
                    );

            recipeData.smithing =
                    recipe instanceof SmithingTransformRecipe;

            recipeData.ingredients =
                    ingredients;

            if (recipeData.smithing) {
                AutoEMCFileLogger.smithingRecipe(
                        recipeData.output,
                        describeIngredients(recipeData.ingredients)
                );
            }

            return recipeData;

        } catch (Throwable throwable) {
            AutoEMC.LOGGER.debug(
                    "AutoEMC: skipped recipe {} after {}.",
                    recipeId(recipe),
                    throwable.getClass().getSimpleName()
            );

            AutoEMCFileLogger.warn(
                    "Skipped recipe "
                            + recipeId(recipe)
                            + " after "
                            + throwable.getClass().getSimpleName()
                            + "."
            );

            return null;
        }
    }

    /**
     * Gives a label for log lines: the recipe id when available, otherwise the class name, or
     * "<null>" for a null recipe.
     */
    private static String recipeId(Recipe<?> recipe) {
        try {
            ResourceLocation id =
                    recipe.m_6423_();

            if (id != null) {
                return id.toString();
            }

        } catch (Throwable ignored) {
        }

        return recipe == null
                ? "<null>"
                : recipe.getClass().getName();
    }

    /**
     * Reads the Ingredient-typed fields declared directly on the recipe's class by reflection,
     * keeping those for which m_43947_ is false. Exactly three are required; fewer or more is
     * logged and rejected. Order does not matter to the cost, since recipeCost only sums the
     * slots.
     */
    private static List<Ingredient> getSmithingIngredients(
            SmithingRecipe recipe
    ) {
        List<Ingredient> found =
                new ArrayList<>();

        try {
            for (
                    Field field
                    : recipe.getClass()
                    .getDeclaredFields()
            ) {
                if (
                        !Ingredient.class.isAssignableFrom(
                                field.getType()
                        )
                ) {
                    continue;
                }

                field.setAccessible(true);

                Object value =
                        field.get(recipe);

                if (
                        value instanceof Ingredient input
                                && !input.m_43947_()
                ) {
                    found.add(input);
                }
            }

        } catch (Throwable throwable) {
            AutoEMC.LOGGER.warn(
                    "AutoEMC: could not read a Smithing Table recipe's base/addition ingredients.",
                    throwable
            );
            AutoEMCFileLogger.error(
                    "Could not read Smithing Table base/addition ingredients.",
                    throwable
            );
            return null;
        }

        if (found.size() != 3) {
            if (found.size() < 3) {
                AutoEMC.LOGGER.warn(
                        "AutoEMC: skipped a Smithing Table recipe because template, base, and addition inputs were not available."
                );
                AutoEMCFileLogger.warn(
                        "Skipped a Smithing Table recipe: fewer than three usable inputs were found."
                );
            } else {
                AutoEMC.LOGGER.warn(
                        "AutoEMC: skipped a Smithing Table recipe because more than three ingredient fields were found."
                );
                AutoEMCFileLogger.warn(
                        "Skipped a Smithing Table recipe: more than three Ingredient fields were found."
                );
            }
            return null;
        }

        return found;
    }

    /**
     * Formats slots for the log as "[a OR b] + [c]".
     */
    private static String describeIngredients(
            List<IngredientData> ingredients
    ) {
        StringBuilder builder =
                new StringBuilder();

        for (int i = 0; i < ingredients.size(); i++) {
            if (i > 0) {
                builder.append(" + ");
            }

            builder.append('[');
            List<String> options =
                    ingredients.get(i).options;

            for (int j = 0; j < options.size(); j++) {
                if (j > 0) {
                    builder.append(" OR ");
                }
                builder.append(options.get(j));
            }
            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Collects the registry ids of the ingredient's items in order, without duplicates; null when
     * none are registered, which makes toRecipeData reject the recipe.
     */
    private static IngredientData toIngredientData(
            Ingredient ingredient
    ) {
        List<String> options =
                new ArrayList<>();

        for (
                ItemStack stack
                : ingredient.m_43908_()
        ) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }

            ResourceLocation key =
                    ForgeRegistries.ITEMS.getKey(
                            stack.m_41720_()
                    );

            if (key != null) {
                String id =
                        key.toString();

                if (!options.contains(id)) {
                    options.add(id);
                }
            }
        }

        if (options.isEmpty()) {
            return null;
        }

        IngredientData data =
                new IngredientData();

        data.options = options;

        return data;
    }

    /**
     * For each recipe, takes the highest tier among its output and every option of every slot, and
     * keeps the highest such tier per output across its recipes. Only direct inputs count, so
     * tiers do not spread along longer chains here. For example, an output with tier 0 made from a
     * STRONG input is stored as 1.
     */
    private static Map<String, Integer> findInheritedTiers(
            List<RecipeData> recipes,
            TierRules rules
    ) {
        Map<String, Integer> result =
                new HashMap<>();

        for (RecipeData recipe : recipes) {
            int inherited =
                    rules.getTier(recipe.output);

            for (IngredientData ingredient : recipe.ingredients) {
                for (String input : ingredient.options) {
                    inherited =
                            Math.max(
                                    inherited,
                                    rules.getTier(input)
                            );
                }
            }

            if (inherited <= 0) {
                continue;
            }

            String key =
                    recipe.output.toLowerCase(
                            Locale.ROOT
                    );

            Integer existing =
                    result.get(key);

            if (
                    existing == null
                            || inherited > existing
            ) {
                result.put(
                        key,
                        inherited
                );
            }
        }

        return result;
    }

    /**
     * Returns the item's default stack, or nothing if that stack is empty; includeNbt changes only
     * the debug message.
     */
    private static List<ItemStack> collectStacks(Item item, boolean includeNbt) {
        List<ItemStack> stacks = new ArrayList<>();

        if (includeNbt) {
            AutoEMC.LOGGER.debug(
                    "AutoEMC: NBT variant collection uses the default stack for {} on Minecraft 1.20.1.",
                    itemId(item)
            );
        }

        ItemStack defaultStack = new ItemStack(item);

        if (!defaultStack.m_41619_()) {
            stacks.add(defaultStack);
        }

        return stacks;
    }

    private static String itemId(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null ? item.getClass().getName() : key.toString();
    }

    /**
     * Takes the first rule that applies: a positive baseline (at least minimumEmc), then a tier
     * value from deterministicTierValue, then a positive tag fallback (at least minimumEmc), then
     * the rarity formula. The formula is base by rarity, times a stack-size multiplier, plus
     * m_41776_ times durabilityPerPoint. For example, base 100, multiplier 2 and 250 × 0.5 give
     * 100 × 2 + 125 = 325, then at least minimumEmc.
     */
    private static long fallbackValue(
            ItemStack stack,
            int tier,
            TierRules tiers,
            BaselineRules baselineRules,
            TagFallbackRules tagFallbackRules
    ) {
        AutoEMCConfig.Common c = COMMON;

        Long baseline = baselineRules.valueFor(stack);

        if (baseline != null && baseline > 0L) {
            return Math.max(c.minimumEmc.get(), baseline);
        }

        // The tier branch does not apply minimumEmc; its floor is the tier minimum instead.
        if (tier > 0) {
            return deterministicTierValue(
                    stack,
                    tier,
                    tiers
            );
        }

        Long tagFallback = tagFallbackRules.valueFor(stack);

        if (tagFallback != null && tagFallback > 0L) {
            return Math.max(c.minimumEmc.get(), tagFallback);
        }

        long base = c.commonBase.get();

        Rarity rarity = stack.m_41791_();

        if (rarity == Rarity.UNCOMMON) {
            base = c.uncommonBase.get();

        } else if (rarity == Rarity.RARE) {
            base = c.rareBase.get();

        } else if (rarity == Rarity.EPIC) {
            base = c.epicBase.get();
        }

        double multiplier = 1.0D;

        int maxStack = stack.m_41741_();

        // The unstackable multiplier applies when m_41741_ is 1 or less, the low-stack multiplier
        // when it is below lowStackThreshold, and otherwise the multiplier stays 1.
        if (maxStack <= 1) {
            multiplier = c.unstackableMultiplier.get();

        } else if (maxStack < c.lowStackThreshold.get()) {
            multiplier = c.lowStackMultiplier.get();
        }

        double durabilityValue =
                stack.m_41776_() > 0
                        ? stack.m_41776_()
                        * c.durabilityPerPoint.get()
                        : 0.0D;

        return Math.max(
                c.minimumEmc.get(),
                Math.round(
                        base * multiplier
                                + durabilityValue
                )
        );
    }

    // Picks a stable value inside the tier range from a 64-bit FNV-1a hash of the stack id.
    private static long deterministicTierValue(
            ItemStack stack,
            int tier,
            TierRules rules
    ) {
        long minimum =
                rules.minimum(tier);

        long maximum =
                rules.maximum(tier);

        // A tier whose maximum is not above its minimum always gets the minimum.
        if (maximum <= minimum) {
            return minimum;
        }

        String nss =
                stackToNss(stack);

        long hash =
                -3750763034362895579L;

        for (int i = 0; i < nss.length(); i++) {
            hash ^=
                    nss.charAt(i);
            hash *=
                    1099511628211L;
        }

        // Clearing the sign bit keeps the remainder non-negative.
        long clean =
                hash & Long.MAX_VALUE;

        // The result lies in [minimum, maximum); the maximum itself is never returned. For
        // example, with minimum 1000 and maximum 5000 the value is 1000 plus a remainder from 0 to
        // 3999. The same stack string always gives the same value.
        return minimum
                + (clean % (maximum - minimum));
    }

    /**
     * Builds the key used for generated entries: the item id, plus the tag text when the tag is
     * non-empty. A zero Damage entry is removed first, so an undamaged stack maps to the bare id.
     * An unregistered item maps to "minecraft:air".
     */
    private static String stackToNss(
            ItemStack stack
    ) {
        ResourceLocation item =
                ForgeRegistries.ITEMS.getKey(
                        stack.m_41720_()
                );

        CompoundTag tag =
                stack.m_41783_();

        if (item == null) {
            return "minecraft:air";
        }

        if (tag == null || tag.m_128456_()) {
            return item.toString();
        }

        CompoundTag copy =
                tag.m_6426_();

        // The removal works on the value from m_6426_, and only when m_128425_("Damage", 99) holds
        // and the Damage value read is 0.
        if (
                copy.m_128425_(
                        "Damage",
                        99
                )
                        && copy.m_128451_("Damage")
                        == 0
        ) {
            copy.m_128473_("Damage");
        }

        if (copy.m_128456_()) {
            return item.toString();
        }

        return item
                + copy.toString();
    }

    /**
     * Fills ids as a side effect; Items.f_41852_ and unregistered items are left out of both the
     * list and the set.
     */
    private static List<Item> collectItems(TreeSet<String> ids) {
        List<Item> result = new ArrayList<>();

        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item == Items.f_41852_) {
                continue;
            }

            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);

            if (id == null) {
                continue;
            }

            ids.add(id.toString());
            result.add(item);
        }

        return result;
    }

    /**
     * A 32-bit String hash of the sorted ids as hex; startScan compares it with the stored hash
     * only to pick the reason text.
     */
    private static String hashItemIds(TreeSet<String> ids) {
        StringBuilder text = new StringBuilder();

        for (String id : ids) {
            text.append(id).append('\n');
        }

        return Integer.toHexString(text.toString().hashCode());
    }

    /**
     * Hashes the solver version, every item id and every setting that affects values into one hex
     * string. Settings left out, such as batch size or chat options, never trigger a rescan. For
     * example, changing commonBase changes the signature and causes a scan reported as a settings
     * change.
     */
    private static String buildSignature(TreeSet<String> itemIds) {
        StringBuilder text = new StringBuilder();

        text.append("solver=")
                .append(SOLVER_VERSION)
                .append('\n');

        for (String id : itemIds) {
            text.append(id).append('\n');
        }

        AutoEMCConfig.Common c = COMMON;

        appendSignatureList(text, "strongNamespaces", c.strongNamespaces.get());
        appendSignatureList(text, "strongItems", c.strongItems.get());
        appendSignatureList(text, "strongKeywords", c.strongKeywords.get());

        appendSignatureList(text, "veryStrongNamespaces", c.veryStrongNamespaces.get());
        appendSignatureList(text, "veryStrongItems", c.veryStrongItems.get());
        appendSignatureList(text, "veryStrongKeywords", c.veryStrongKeywords.get());

        appendSignatureList(text, "opNamespaces", c.opNamespaces.get());
        appendSignatureList(text, "opItems", c.opItems.get());
        appendSignatureList(text, "opKeywords", c.opKeywords.get());

        appendSignatureList(
                text,
                "projectEIntegrationBaselines",
                c.projectEIntegrationBaselines.get()
        );

        appendSignatureList(
                text,
                "tagFallbackMaterials",
                c.tagFallbackMaterials.get()
        );

        appendSignatureList(
                text,
                "tagFallbackForms",
                c.tagFallbackForms.get()
        );

        text.append("strongMin=")
                .append(c.strongMinimumEmc.get())
                .append('\n');

        text.append("strongMax=")
                .append(c.strongMaximumFallbackEmc.get())
                .append('\n');

        text.append("veryStrongMin=")
                .append(c.veryStrongMinimumEmc.get())
                .append('\n');

        text.append("veryStrongMax=")
                .append(c.veryStrongMaximumFallbackEmc.get())
                .append('\n');

        text.append("opMin=")
                .append(c.opMinimumEmc.get())
                .append('\n');

        text.append("opMax=")
                .append(c.opMaximumFallbackEmc.get())
                .append('\n');

        text.append("solveRecipes=")
                .append(c.solveRecipes.get())
                .append('\n');

        text.append("maxRecipePasses=")
                .append(c.maxRecipePasses.get())
                .append('\n');

        text.append("seedSources=")
                .append(c.seedFallbackMaterialsForRecipes.get())
                .append('\n');

        text.append("postFallbackRecipeUpgrade=")
                .append(c.postFallbackRecipeUpgrade.get())
                .append('\n');

        text.append("useFallback=")
                .append(c.useFallbackForUnsolvable.get())
                .append('\n');

        text.append("useProjectEIntegrationBaselines=")
                .append(c.useProjectEIntegrationBaselines.get())
                .append('\n');

        text.append("useForgeTagFallback=")
                .append(c.useForgeTagFallback.get())
                .append('\n');

        text.append("minimumUsableRecipes=")
                .append(c.minimumUsableRecipesBeforeFallback.get())
                .append('\n');

        text.append("commonBase=")
                .append(c.commonBase.get())
                .append('\n');

        text.append("uncommonBase=")
                .append(c.uncommonBase.get())
                .append('\n');

        text.append("rareBase=")
                .append(c.rareBase.get())
                .append('\n');

        text.append("epicBase=")
                .append(c.epicBase.get())
                .append('\n');

        text.append("unstackable=")
                .append(c.unstackableMultiplier.get())
                .append('\n');

        text.append("lowStack=")
                .append(c.lowStackMultiplier.get())
                .append('\n');

        text.append("lowThreshold=")
                .append(c.lowStackThreshold.get())
                .append('\n');

        text.append("durability=")
                .append(c.durabilityPerPoint.get())
                .append('\n');

        text.append("minimumEmc=")
                .append(c.minimumEmc.get())
                .append('\n');

        return Integer.toHexString(text.toString().hashCode());
    }

    /**
     * List entries are trimmed and lowercased, so edits that change only case or spacing leave the
     * signature alone; null entries are skipped, and reordering entries does change it.
     */
    private static void appendSignatureList(
            StringBuilder text,
            String name,
            List<? extends String> values
    ) {
        text.append(name).append('=');

        for (String value : values) {
            if (value != null) {
                text.append(
                        value.trim()
                                .toLowerCase(Locale.ROOT)
                ).append(',');
            }
        }

        text.append('\n');
    }

    /**
     * Keys are normalized on read so later lookups by plain id or "{Damage:0}" id find the same
     * entry.
     */
    private static Map<String, Long> readAutoGeneratedValues() {
        Map<String, Long> values = new HashMap<>();

        for (Map.Entry<String, Long> entry : CustomEmcFileWriter.readGeneratedValues().entrySet()) {
            values.put(normalizeGeneratedId(entry.getKey()), entry.getValue());
        }

        return values;
    }

    private static boolean isAutoGeneratedId(
            String itemId,
            Map<String, Long> values
    ) {
        return itemId != null
                && values.containsKey(
                normalizeGeneratedId(itemId)
        );
    }

    private static Long autoGeneratedValue(
            String itemId,
            Map<String, Long> values
    ) {
        return itemId == null
                ? null
                : values.get(
                normalizeGeneratedId(itemId)
        );
    }

    // Treats "id{Damage:0}" the same as the plain id.
    private static String normalizeGeneratedId(String itemId) {
        if (itemId != null
                && itemId.endsWith("{Damage:0}")) {
            return itemId.substring(
                    0,
                    itemId.length()
                            - "{Damage:0}".length()
            );
        }

        return itemId;
    }

    /**
     * Any missing file, read or parse failure, or JSON null gives a default state, whose completed
     * is false, so the next start scans.
     */
    private static SolveState readState() {
        if (!Files.exists(STATE_FILE)) {
            return new SolveState();
        }

        try (Reader reader = Files.newBufferedReader(STATE_FILE)) {
            SolveState state = GSON.fromJson(reader, SolveState.class);
            return state == null ? new SolveState() : state;

        } catch (RuntimeException | IOException throwable) {
            AutoEMC.LOGGER.warn("AutoEMC: unable to read recipe_solve_state.json.", throwable);
            return new SolveState();
        }
    }

    /**
     * Creates the config subfolder if needed; a write failure is only logged, so the next start
     * finds the old state or none.
     */
    private static void writeState(SolveState state) {
        try {
            Files.createDirectories(STATE_FILE.getParent());

            try (Writer writer = Files.newBufferedWriter(STATE_FILE)) {
                GSON.toJson(state, writer);
            }

        } catch (IOException throwable) {
            AutoEMC.LOGGER.warn("AutoEMC: unable to write recipe_solve_state.json.", throwable);
        }
    }

    /**
     * outputCount is at least 1 and ingredients has at least one slot for every instance
     * toRecipeData returns.
     */
    private static final class RecipeData {
        private String output;
        private int outputCount;
        private boolean smithing;
        private List<IngredientData> ingredients = new ArrayList<>();
    }

    private static final class IngredientData {
        private List<String> options = new ArrayList<>();
    }

    /**
     * Gson fills these from recipe_solve_state.json; keys absent from the file keep these
     * defaults, so an old or partial file reads as not completed.
     */
    private static final class SolveState {
        private String registryHash = "";
        private String scanSignature = "";
        private int solverVersion = 0;
        private boolean completed = false;
        private int knownProjectEValues = 0;
        private int missingNormalItems = 0;
        private int recipeCount = 0;
        private int recipeSolvedEntries = 0;
        private int unresolvedNormalItems = 0;
        private int writtenEntries = 0;
    }

    /**
     * Reaches the ProjectE API only by reflection, with each call resolved by name at run time;
     * every failure becomes null, 0 or false, so the mod keeps running without it.
     */
    private static final class ProjectECompat {
        private static Object getEMCProxy() {
            try {
                Class<?> api = Class.forName("moze_intel.projecte.api.ProjectEAPI");
                Method method = api.getMethod("getEMCProxy");
                return method.invoke(null);

            } catch (Throwable throwable) {
                AutoEMC.LOGGER.warn("AutoEMC: ProjectE API was not available.", throwable);
                return null;
            }
        }

        /**
         * A null proxy, a null stack or one for which m_41619_ is true gives 0, as does any
         * non-number result or reflection failure.
         */
        private static long getValue(Object proxy, ItemStack stack) {
            if (proxy == null || stack == null || stack.m_41619_()) {
                return 0L;
            }

            try {
                Method method = findMethod(proxy.getClass(), "getValue", ItemStack.class);
                Object result = method.invoke(proxy, stack);

                if (!(result instanceof Number number)) {
                    return 0L;
                }

                return number.longValue();

            } catch (Throwable throwable) {
                AutoEMC.LOGGER.debug(
                        "AutoEMC: ProjectE getValue failed for {} after {}.",
                        EMCAutoFiller.stackToNss(stack),
                        throwable.getClass().getSimpleName()
                );
                return 0L;
            }
        }

        /**
         * If the hasValue call fails by reflection, the answer falls back to getValue being
         * positive; a non-Boolean result counts as false.
         */
        private static boolean hasValue(Object proxy, ItemStack stack) {
            if (proxy == null || stack == null || stack.m_41619_()) {
                return false;
            }

            try {
                Method method = findMethod(proxy.getClass(), "hasValue", ItemStack.class);
                Object result = method.invoke(proxy, stack);

                if (!(result instanceof Boolean found)) {
                    return false;
                }

                return found;

            } catch (Throwable throwable) {
                return getValue(proxy, stack) > 0L;
            }
        }

        /**
         * Walks the class, its directly declared interfaces, then each superclass, using getMethod
         * (public methods only). The method is looked up again on every call.
         */
        private static Method findMethod(
                Class<?> type,
                String name,
                Class<?>... parameters
        ) throws NoSuchMethodException {
            Class<?> current = type;

            while (current != null) {
                try {
                    Method method = current.getMethod(name, parameters);
                    method.setAccessible(true);
                    return method;

                } catch (NoSuchMethodException ignored) {
                }

                for (Class<?> interfaceType : current.getInterfaces()) {
                    try {
                        Method method = interfaceType.getMethod(name, parameters);
                        method.setAccessible(true);
                        return method;

                    } catch (NoSuchMethodException ignored) {
                    }
                }

                current = current.getSuperclass();
            }

            throw new NoSuchMethodException(name);
        }
    }

    /**
     * Parses "id=value" and "#tag=value" entries from config. A direct item id match wins over
     * tags, and among tags the highest value wins. Disabled rules return null, so fallbackValue
     * moves on to the next rule.
     */
    private static final class BaselineRules {
        private final boolean enabled;
        private final Map<String, Long> itemValues;
        private final Map<ResourceLocation, Long> tagValues;

        private BaselineRules() {
            AutoEMCConfig.Common c = COMMON;

            this.enabled =
                    c.useProjectEIntegrationBaselines.get();

            this.itemValues = new HashMap<>();
            this.tagValues = new HashMap<>();

            parseAssignments(c.projectEIntegrationBaselines.get());
        }

        private static BaselineRules fromConfig() {
            return new BaselineRules();
        }

        private Long valueFor(ItemStack stack) {
            if (!enabled || stack == null || stack.m_41619_()) {
                return null;
            }

            ResourceLocation id =
                    ForgeRegistries.ITEMS.getKey(
                            stack.m_41720_()
                    );

            if (id != null) {
                Long direct =
                        itemValues.get(
                                id.toString()
                                        .toLowerCase(
                                                Locale.ROOT
                                        )
                        );

                if (direct != null) {
                    return direct;
                }
            }

            Long best = null;

            for (
                    TagKey<Item> tag
                    : stack.m_204131_().toList()
            ) {
                Long tagValue =
                        tagValues.get(
                                tag.f_203868_()
                        );

                if (
                        tagValue != null
                                && (best == null
                                || tagValue > best)
                ) {
                    best = tagValue;
                }
            }

            return best;
        }

        private void parseAssignments(
                List<? extends String> values
        ) {
            // An entry must have '=' neither first nor last. Keys are trimmed and lowercased,
            // values must parse as long, and bad entries are logged and skipped; a later duplicate
            // key overwrites an earlier one.
            for (String value : values) {
                int separator =
                        value == null
                                ? -1
                                : value.indexOf('=');

                if (
                        separator <= 0
                                || separator >= value.length() - 1
                ) {
                    continue;
                }

                String key =
                        value.substring(
                                0,
                                separator
                        ).trim().toLowerCase(
                                Locale.ROOT
                        );

                long parsed;

                try {
                    parsed =
                            Long.parseLong(
                                    value.substring(separator + 1).trim()
                            );

                } catch (NumberFormatException ignored) {
                    AutoEMC.LOGGER.warn(
                            "AutoEMC: ignored invalid ProjectE Integration baseline '{}'.",
                            value
                    );
                    continue;
                }

                // A leading '#' marks a tag key; a null result from m_135820_ is dropped.
                if (key.startsWith("#")) {
                    ResourceLocation tag =
                            ResourceLocation.m_135820_(
                                    key.substring(1)
                            );

                    if (tag != null) {
                        tagValues.put(tag, parsed);
                    }

                } else {
                    itemValues.put(key, parsed);
                }
            }
        }
    }

    /**
     * Prices items from "forge:<form>/<material>" tags using a material value and a form
     * multiplier from config; over all of an item's tags, the highest result wins.
     */
    private static final class TagFallbackRules {
        private final boolean enabled;
        private final Map<String, Long> materialValues;
        private final Map<String, Double> formMultipliers;

        private TagFallbackRules() {
            AutoEMCConfig.Common c = COMMON;

            this.enabled = c.useForgeTagFallback.get();
            this.materialValues = parseLongMap(c.tagFallbackMaterials.get());
            this.formMultipliers = parseDoubleMap(c.tagFallbackForms.get());
        }

        private static TagFallbackRules fromConfig() {
            return new TagFallbackRules();
        }

        private Long valueFor(ItemStack stack) {
            if (!enabled || stack == null || stack.m_41619_()) {
                return null;
            }

            Long best = null;

            for (TagKey<Item> tag : stack.m_204131_().toList()) {
                Long value = valueForTag(tag.f_203868_());

                if (value != null && (best == null || value > best)) {
                    best = value;
                }
            }

            return best;
        }

        // Reads "forge:<form>/<material>" tags and multiplies the material value by the form multiplier.
        private Long valueForTag(ResourceLocation tag) {
            // Only the forge namespace counts; tags with no '/' or with '/' at either end are
            // ignored.
            if (tag == null || !"forge".equals(tag.m_135827_())) {
                return null;
            }

            String path =
                    tag.m_135815_().toLowerCase(Locale.ROOT);
            int separator =
                    path.indexOf('/');

            if (
                    separator <= 0
                            || separator >= path.length() - 1
            ) {
                return null;
            }

            // Splits at the first '/', so the material part keeps any further slashes. For
            // example, "forge:ingots/raw_copper" gives form "ingots" and material "copper"; with
            // multiplier 1.5 and base 100 the value is 150. The result is never below 1.
            String form =
                    path.substring(0, separator);
            String material =
                    normalizeMaterialName(
                            path.substring(separator + 1)
                    );

            Double multiplier =
                    formMultipliers.get(form);

            Long base =
                    materialValues.get(material);

            if (multiplier == null || base == null) {
                return null;
            }

            return Math.max(
                    1L,
                    Math.round(
                            base * multiplier
                    )
            );
        }

        /**
         * Strips one "raw_" prefix so raw and refined forms share a material entry; null becomes
         * an empty string.
         */
        private static String normalizeMaterialName(
                String material
        ) {
            String clean =
                    material == null
                            ? ""
                            : material.toLowerCase(
                            Locale.ROOT
                    ).trim();

            if (clean.startsWith("raw_")) {
                clean =
                        clean.substring(
                                "raw_".length()
                        );
            }

            return clean;
        }

        /**
         * Same entry rules as the baseline parser, with lowercased keys and later duplicates
         * replacing earlier ones; an unparsable number is logged and skipped.
         */
        private static Map<String, Long> parseLongMap(
                List<? extends String> values
        ) {
            Map<String, Long> result =
                    new HashMap<>();

            for (String value : values) {
                int separator =
                        value == null
                                ? -1
                                : value.indexOf('=');

                if (
                        separator <= 0
                                || separator >= value.length() - 1
                ) {
                    continue;
                }

                String key =
                        value.substring(
                                0,
                                separator
                        ).trim().toLowerCase(
                                Locale.ROOT
                        );

                try {
                    result.put(
                            key,
                            Long.parseLong(
                                    value.substring(separator + 1).trim()
                            )
                    );
                } catch (NumberFormatException ignored) {
                    AutoEMC.LOGGER.warn(
                            "AutoEMC: ignored invalid tag fallback material entry '{}'.",
                            value
                    );
                }
            }

            return result;
        }

        /**
         * Like parseLongMap, but the values are form multipliers parsed as doubles.
         */
        private static Map<String, Double> parseDoubleMap(
                List<? extends String> values
        ) {
            Map<String, Double> result =
                    new HashMap<>();

            for (String value : values) {
                int separator =
                        value == null
                                ? -1
                                : value.indexOf('=');

                if (
                        separator <= 0
                                || separator >= value.length() - 1
                ) {
                    continue;
                }

                String key =
                        value.substring(
                                0,
                                separator
                        ).trim().toLowerCase(
                                Locale.ROOT
                        );

                try {
                    result.put(
                            key,
                            Double.parseDouble(
                                    value.substring(separator + 1).trim()
                            )
                    );
                } catch (NumberFormatException ignored) {
                    AutoEMC.LOGGER.warn(
                            "AutoEMC: ignored invalid tag fallback form entry '{}'.",
                            value
                    );
                }
            }

            return result;
        }
    }

    /**
     * Sorts ids into four tiers, 0 to 3, using namespace, exact-id and path-keyword lists from
     * config; tier 0 has no floor and no fallback range.
     */
    private static final class TierRules {
        private static final int NONE = 0;
        private static final int STRONG = 1;
        private static final int VERY_STRONG = 2;
        private static final int OP = 3;

        private final Set<String> strongNamespaces;
        private final Set<String> strongItems;
        private final List<String> strongKeywords;

        private final Set<String> veryStrongNamespaces;
        private final Set<String> veryStrongItems;
        private final List<String> veryStrongKeywords;

        private final Set<String> opNamespaces;
        private final Set<String> opItems;
        private final List<String> opKeywords;

        private TierRules() {
            AutoEMCConfig.Common c = COMMON;

            this.strongNamespaces =
                    normalizeSet(c.strongNamespaces.get());

            this.strongItems =
                    normalizeSet(c.strongItems.get());

            this.strongKeywords =
                    normalizeList(c.strongKeywords.get());

            this.veryStrongNamespaces =
                    normalizeSet(c.veryStrongNamespaces.get());

            this.veryStrongItems =
                    normalizeSet(c.veryStrongItems.get());

            this.veryStrongKeywords =
                    normalizeList(c.veryStrongKeywords.get());

            this.opNamespaces =
                    normalizeSet(c.opNamespaces.get());

            this.opItems =
                    normalizeSet(c.opItems.get());

            this.opKeywords =
                    normalizeList(c.opKeywords.get());
        }

        private static TierRules fromConfig() {
            return new TierRules();
        }

        // Higher tiers override lower ones when an id matches several rule sets.
        private int getTier(String value) {
            if (value == null) {
                return NONE;
            }

            String id =
                    value.toLowerCase(Locale.ROOT);

            // Drops any "{...}" tail so stack strings match like plain ids. The namespace is the
            // text before the first colon, and an id without a colon has an empty namespace with
            // the whole string as path. For example, "modid:ultimate_cable{x}" with keyword
            // "ultimate" in a list gives that list's tier.
            int nbt = id.indexOf('{');

            if (nbt >= 0) {
                id = id.substring(0, nbt);
            }

            int colon = id.indexOf(':');

            String namespace = colon >= 0 ? id.substring(0, colon) : "";
            String path = colon >= 0 ? id.substring(colon + 1) : id;

            int result = NONE;

            if (matches(namespace, id, path, strongNamespaces, strongItems, strongKeywords)) {
                result = STRONG;
            }

            if (matches(namespace, id, path, veryStrongNamespaces, veryStrongItems, veryStrongKeywords)) {
                result = VERY_STRONG;
            }

            if (matches(namespace, id, path, opNamespaces, opItems, opKeywords)) {
                result = OP;
            }

            return result;
        }

        /**
         * Floor used by recipe solving and the tier range; 0 for tier 0.
         */
        private long minimum(int tier) {
            AutoEMCConfig.Common c = COMMON;

            if (tier == STRONG) {
                return c.strongMinimumEmc.get();
            }

            if (tier == VERY_STRONG) {
                return c.veryStrongMinimumEmc.get();
            }

            if (tier == OP) {
                return c.opMinimumEmc.get();
            }

            return 0L;
        }

        /**
         * Upper bound of the tier fallback range; deterministicTierValue returns the minimum when
         * this is not above it.
         */
        private long maximum(int tier) {
            AutoEMCConfig.Common c = COMMON;

            if (tier == STRONG) {
                return c.strongMaximumFallbackEmc.get();
            }

            if (tier == VERY_STRONG) {
                return c.veryStrongMaximumFallbackEmc.get();
            }

            if (tier == OP) {
                return c.opMaximumFallbackEmc.get();
            }

            return 0L;
        }

        /**
         * A namespace must match exactly, an item id must match exactly, and a keyword matches as
         * a substring of the path only; empty keywords never match.
         */
        private boolean matches(
                String namespace,
                String id,
                String path,
                Set<String> namespaces,
                Set<String> items,
                List<String> keywords
        ) {
            if (namespaces.contains(namespace) || items.contains(id)) {
                return true;
            }

            for (String keyword : keywords) {
                if (!keyword.isEmpty() && path.contains(keyword)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Trimmed, lowercased, non-empty entries; nulls are skipped.
         */
        private static Set<String> normalizeSet(List<? extends String> values) {
            Set<String> result = new HashSet<>();

            for (String value : values) {
                if (value == null) {
                    continue;
                }

                String clean = value.trim().toLowerCase(Locale.ROOT);

                if (!clean.isEmpty()) {
                    result.add(clean);
                }
            }

            return result;
        }

        /**
         * Same cleaning as normalizeSet but keeps first-seen order and drops duplicates, since
         * keywords are scanned in order.
         */
        private static List<String> normalizeList(List<? extends String> values) {
            List<String> result = new ArrayList<>();

            for (String value : values) {
                if (value == null) {
                    continue;
                }

                String clean = value.trim().toLowerCase(Locale.ROOT);

                if (!clean.isEmpty() && !result.contains(clean)) {
                    result.add(clean);
                }
            }

            return result;
        }
    }
}
