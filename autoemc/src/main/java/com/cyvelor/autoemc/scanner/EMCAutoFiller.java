/*
 * Works out EMC values for registered items that have no live value, or whose value AutoEMC wrote
 * itself, as a job that runs on server ticks so the work is split across many ticks. On server
 * start, or on a gamemaster `/autoemc rescan`, it first waits until ProjectE's mapping looks
 * ready. It then compares a signature of the item registry and settings with a saved state file,
 * and builds a ScanJob only when something changed or a rescan is forced. The job moves through a
 * fixed sequence of phases: read live values, load recipes and mapper conversions, solve recipe
 * outputs over repeated passes, seed source materials, solve again, assign final fallbacks, raise
 * fallback outputs through acyclic recipe chains, then merge the results into the custom EMC file
 * and save the state. The shared static fields (server, job, countdowns, lastStatus) change only
 * inside event handlers, and each status message goes to the log, the debug file and, depending on
 * settings, player chat.
 */
package com.cyvelor.autoemc.scanner;

import com.cyvelor.autoemc.AutoEMC;
import com.cyvelor.autoemc.EmcOwnershipArbiter;
import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.logging.AutoEMCFileLogger;
import com.cyvelor.autoemc.mapper.EmcConversion;
import com.cyvelor.autoemc.mapper.EmcMapperRegistry;
import com.cyvelor.autoemc.nbt.NbtMaterialEmcCalculator;
import com.cyvelor.autoemc.nbt.NbtMaterialResolution;
import com.cyvelor.autoemc.nbt.NbtMaterialResolverRegistry;
import com.cyvelor.autoemc.storage.CustomEmcFileWriter;
import com.cyvelor.autoemc.storage.CustomEmcJsonEntry;
import com.cyvelor.autoemc.storage.ItemRegistryTracker;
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
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class EMCAutoFiller {

    /**
     * Pretty-printing Gson used only to read and write the solve-state JSON file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

        /**
         * Stored in the saved state and also folded into the signature, so raising it makes a
         * previously completed state stop matching and forces one new scan.
         */
        private static final int SOLVER_VERSION = 30;
        /**
         * Tick-based delays, counted on the post-tick event. The reload delay of 20 ticks matches
         * the "one second" promised in the completion message.
         */
        private static final int RELOAD_DELAY_TICKS = 20;
        private static final int PROJECTE_READY_RETRY_TICKS = 20;
        /**
         * With a retry interval of 20, each failed readiness probe adds 20 to the waited total, so
         * the scan gives up after 60 failed probes, when the total reaches 1200.
         */
        private static final int PROJECTE_READY_TIMEOUT_TICKS = 1200;
        /**
         * Maps a tag id to the item ids that carry it. It is cleared at the start of every mapper
         * read, so tag membership is worked out again on each scan rather than kept across
         * reloads.
         */
        private static final Map<String, List<String>> MAPPER_TAG_OPTIONS_CACHE = new HashMap<>();

    /**
     * Holds the last solve state under the config folder. It is read at scan start to decide
     * whether to skip, and written only when a job reaches the write phase.
     */
    private static final Path STATE_FILE =
            FMLPaths.CONFIGDIR.get().resolve("autoemc").resolve("recipe_solve_state.json");

    /**
     * Captured on server start and again by the rescan command. sendChat and the reload step do
     * nothing while it is null, and recipe reading needs it for registry access.
     */
    private static MinecraftServer server;
    /**
     * At most one scan runs at a time. Non-null means a scan is in progress; the field is cleared
     * when the write phase finishes or when a tick throws.
     */
    private static ScanJob job;
    /**
     * A value of -1 means no reload is pending. tickWrite sets it to RELOAD_DELAY_TICKS when
     * entries changed and reloading is enabled, and onServerTick counts it down.
     */
    private static int reloadCountdown = -1;
    /**
     * A value of -1 means the startup probe is idle. Otherwise it counts down to 0, and on that
     * tick the ProjectE readiness check runs.
     */
    private static int startupScanCountdown = -1;
    private static int startupScanWaitedTicks = 0;
    /**
     * Latest status text, including the "[AutoEMC] " prefix. It is replayed to each player who
     * logs in, so it holds the short chat wording rather than the log wording.
     */
    private static String lastStatus = "[AutoEMC] Waiting for server start.";

    /**
     * Arms the readiness probe instead of scanning straight away: the countdown starts at 20 and
     * the first probe runs about one second later. The waited total is reset so every server start
     * gets the full timeout again.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        AutoEMCFileLogger.startSession("Server started — solver version " + SOLVER_VERSION);
        startupScanWaitedTicks = 0;
        startupScanCountdown = PROJECTE_READY_RETRY_TICKS;
        announce("Waiting for ProjectE to finish loading its EMC mappings.");
    }

    /**
     * Entry point for every scan. It returns early, with a status message, if AutoEMC is disabled,
     * a job already exists, or no ProjectE proxy can be found. Only after those checks does it
     * collect items, compare with the saved state and create a job. Both the startup probe and the
     * rescan command call it.
     */
    private static void startScan(boolean force, String forcedReason) {
        if (!AutoEMCConfig.COMMON.enabled.get()) {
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
        // in which the registry is iterated.
        TreeSet<String> itemIds = new TreeSet<>();
        List<Item> items = collectItems(itemIds);

        // The registry hash covers only item ids and is used only to choose the reason text. The
        // signature also covers the solver version and the tier, fallback and recipe settings, and
        // it alone decides whether the scan can be skipped.
        String registryHash = hashItemIds(itemIds);
        String signature = buildSignature(itemIds);
        SolveState previous = readState();

        // A scan is skipped only when the previous run completed, used the same solver version and
        // produced the identical signature. A state file that is missing or unreadable fails the
        // first check.
        boolean alreadyComplete = previous.completed
                && previous.solverVersion == SOLVER_VERSION
                && signature.equals(previous.scanSignature);

        // A forced manual rescan or the alwaysRescan setting runs the scan even when the previous
        // state matches.
        if (alreadyComplete && !AutoEMCConfig.COMMON.alwaysRescan.get() && !force) {
            announce("Skipped: item registry and AutoEMC settings are unchanged; prior scan is complete.");
            return;
        }

        // The first matching case in this chain wins. For example, a non-blank forced reason hides
        // the alwaysRescan and registry-change explanations even when those also apply.
        String reason;
        if (forcedReason != null && !forcedReason.trim().isEmpty()) {
            reason = forcedReason;
        } else if (AutoEMCConfig.COMMON.alwaysRescan.get()) {
            reason = "alwaysRescan is enabled";
        } else if (previous.completed && previous.registryHash != null && !previous.registryHash.equals(registryHash)) {
            reason = "new or removed mods/items changed the registry";
        } else if (previous.completed) {
            reason = "AutoEMC settings or solver version changed";
        } else {
            reason = "no completed scan state was found";
        }

        // Creating the job is all that happens here. Its first batch runs on the next server tick,
        // through onServerTick.
        job = new ScanJob(proxy, items, itemIds, registryHash, signature);
        announce(
                "Starting AutoEMC scan — " + reason + ". Step 1 of 6: checking existing ProjectE EMC for " + items.size() + " items.",
                "Starting a scan (" + reason + ") — checking " + items.size() + " items..."
        );
    }

    /**
     * Registers `/autoemc rescan` for gamemaster permission level. Running it points the static
     * server at the command source's server, opens a new debug log session and calls startScan
     * with force set. It returns 1 even when startScan declines because a job is already running
     * or AutoEMC is disabled.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(
                Commands.literal("autoemc")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("rescan")
                                .executes(context -> {
                                    server = context.getSource().getServer();
                                    AutoEMCFileLogger.startSession("Manual rescan requested - solver version " + SOLVER_VERSION);
                                    startScan(true, "manual /autoemc rescan");
                                    return 1;
                                }))
        );
    }

    /**
     * Runs three independent steps each tick, in this order: the startup readiness probe, one
     * batch of the active job, then the reload countdown. Because of this order, a reload armed by
     * tickWrite starts counting down on the same tick the write finished.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The probe pauses while a job exists, for example one started by a manual rescan. On that
        // tick it neither counts down nor gives up, and it resumes once the job clears.
        if (startupScanCountdown >= 0 && job == null) {
            if (startupScanCountdown == 0) {
                Object proxy = ProjectECompat.getEMCProxy();
                // Readiness needs both a proxy and at least four anchor items with positive EMC.
                // Otherwise the probe re-arms for another 20 ticks until the timeout.
                if (proxy != null && ProjectECompat.isMappingReady(proxy)) {
                    startupScanCountdown = -1;
                    startScan(false, null);
                } else {
                    startupScanWaitedTicks += PROJECTE_READY_RETRY_TICKS;
                    // Example: after 59 failed probes the total is 1180, so the probe retries. The
                    // 60th failure brings it to 1200 and stops probing without starting a scan.
                    if (startupScanWaitedTicks >= PROJECTE_READY_TIMEOUT_TICKS) {
                        startupScanCountdown = -1;
                        warn("Skipped: ProjectE's EMC mappings never became ready. No EMC files were changed; check the ProjectE startup log.");
                    } else {
                        startupScanCountdown = PROJECTE_READY_RETRY_TICKS;
                    }
                }
            } else {
                startupScanCountdown--;
            }
        }

        // A local copy is taken because tickWrite sets job to null during tick(); afterTick still
        // has to run on the same object afterwards.
        ScanJob activeJob = job;
        if (activeJob != null) {
            try {
                // Only the job's own work is timed. The elapsed nanoseconds feed the adaptive
                // batch sizing in afterTick.
                long started = System.nanoTime();
                activeJob.tick();
                activeJob.afterTick(System.nanoTime() - started);
            } catch (Throwable error) {
                AutoEMC.LOGGER.error("AutoEMC: scan stopped unexpectedly.", error);
                AutoEMCFileLogger.error("Scan stopped unexpectedly.", error);
                warn("Scan stopped due to an error. Check config/autoemc/autoemc-debug.log.");
                job = null;
            }
        }

        if (reloadCountdown >= 0) {
            // The reload is issued as a server-level command through the normal command
            // dispatcher, once the countdown reaches 0. With no server captured, the countdown is
            // consumed silently.
            if (reloadCountdown == 0) {
                reloadCountdown = -1;
                if (server != null) {
                    announce("Running /reload. Restart remains safer for large modpacks.");
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "reload");
                }
            } else {
                reloadCountdown--;
            }
        }
    }

    /**
     * Sends the current lastStatus straight to the joining player when chat notifications are on.
     * This goes through formatChatMessage rather than sendChat, so verbosity does not filter it.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!AutoEMCConfig.COMMON.chatNotifications.get()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(formatChatMessage(lastStatus));
        }
    }

    private static void announce(String message) {
        announce(message, message);
    }

    /**
     * The log gets the detailed text and chat gets the short text. Since lastStatus stores the
     * chat text, players who join later see the short form.
     */
    private static void announce(String logMessage, String chatMessage) {
        String logLine = "[AutoEMC] " + logMessage;
        AutoEMC.LOGGER.info(logLine);
        AutoEMCFileLogger.info(logLine);
        lastStatus = "[AutoEMC] " + chatMessage;
        sendChat(lastStatus);
    }

    /**
     * Progress-level message: it always updates lastStatus and both logs, but reaches chat only
     * when chatVerbosity is 2 or more.
     */
    private static void detail(String message) {
        lastStatus = "[AutoEMC] " + message;
        AutoEMC.LOGGER.info(lastStatus);
        AutoEMCFileLogger.info(lastStatus);
        if (AutoEMCConfig.COMMON.chatVerbosity.get() >= 2) {
            sendChat(lastStatus);
        }
    }

    /**
     * Same path as announce, but logged at warning level. The chat tone still comes from the
     * message prefix, so a warning that starts with "Skipped" is shown with the SKIP tone.
     */
    private static void warn(String message) {
        lastStatus = "[AutoEMC] " + message;
        AutoEMC.LOGGER.warn(lastStatus);
        AutoEMCFileLogger.warn(lastStatus);
        sendChat(lastStatus);
    }

    /**
     * Broadcasts to every online player. At verbosity 0 or below, stage-summary tones are dropped.
     * For example, "Step 1/6 — Checked items..." is STEP_1 and is hidden, while "Starting..." and
     * "Complete..." are still shown.
     */
    private static void sendChat(String message) {
        if (server == null || !AutoEMCConfig.COMMON.chatNotifications.get()) {
            return;
        }

        // The "[AutoEMC] " prefix is stripped before classifying, because the tone prefixes are
        // matched at the start of the body. A null message becomes the text "null", which falls
        // through to INFO.
        String body = message != null && message.startsWith("[AutoEMC] ")
                ? message.substring("[AutoEMC] ".length())
                : String.valueOf(message);
        ChatTone tone = ChatTone.forMessage(body);

        if (AutoEMCConfig.COMMON.chatVerbosity.get() <= 0 && tone.isStageSummary) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(formatChatMessage(message));
        }
    }

    /**
     * Builds a bold "[AutoEMC]" header, then the tone label and marker, then the body with its
     * step prefix removed. Example: "[AutoEMC] Step 2/6 — Loaded 500 recipes." renders as label
     * "2/6 RECIPES", marker "»" and body "Loaded 500 recipes.".
     */
    private static Component formatChatMessage(String fullMessage) {
        String body = fullMessage != null && fullMessage.startsWith("[AutoEMC] ")
                ? fullMessage.substring("[AutoEMC] ".length())
                : String.valueOf(fullMessage);
        ChatTone tone = ChatTone.forMessage(body);
        String cleanedBody = tone.removeStepPrefix(body);

        MutableComponent root = Component.literal("[AutoEMC]").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
        root.append(Component.literal(" " + tone.label + " ").withStyle(tone.labelColor, ChatFormatting.BOLD));
        root.append(Component.literal(tone.marker + " ").withStyle(tone.labelColor, ChatFormatting.BOLD));
        root.append(Component.literal(cleanedBody).withStyle(tone.messageColor));
        return root;
    }

    /**
     * Maps message prefixes to chat styling. isStageSummary marks the tones that sendChat hides at
     * verbosity 0; every step tone and INFO set it, while start, done, reload, warn, error and
     * skip do not.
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

        ChatTone(String label, String marker, ChatFormatting labelColor, ChatFormatting messageColor, boolean isStageSummary) {
            this.label = label;
            this.marker = marker;
            this.labelColor = labelColor;
            this.messageColor = messageColor;
            this.isStageSummary = isStageSummary;
        }

        /**
         * Checks prefixes in a fixed order and returns the first match, so the step checks run
         * before the generic ones. The "Completed" test is already covered by "Complete", and
         * "Only " catches the low-recipe-count warning.
         */
        private static ChatTone forMessage(String body) {
            if (body == null) {
                return INFO;
            }
            if (body.startsWith("Step 1/6")) {
                return STEP_1;
            }
            if (body.startsWith("Step 2/6")) {
                return STEP_2;
            }
            if (body.startsWith("Step 3/6")) {
                return STEP_3;
            }
            if (body.startsWith("Step 4/6")) {
                return STEP_4;
            }
            if (body.startsWith("Step 5/6")) {
                return STEP_5;
            }
            if (body.startsWith("Step 6/6")) {
                return STEP_6;
            }
            if (body.startsWith("Starting")) {
                return START;
            }
            if (body.startsWith("Complete") || body.startsWith("Completed")) {
                return DONE;
            }
            if (body.startsWith("Running /reload")) {
                return RELOAD;
            }
            if (body.startsWith("Skipped")) {
                return SKIPPED;
            }
            if (body.startsWith("Scan stopped") || body.startsWith("Failed")) {
                return ERROR;
            }
            if (body.startsWith("Only ") || body.startsWith("Warning")) {
                return WARNING;
            }
            return INFO;
        }

        /**
         * Cuts everything up to and including the first " — " (space, dash, space: three
         * characters). Example: "Step 3/6 complete — source materials..." becomes "source
         * materials...". Bodies that do not start with "Step ", or that have no separator, are
         * returned unchanged.
         */
        private String removeStepPrefix(String body) {
            if (!body.startsWith("Step ")) {
                return body;
            }
            int separator = body.indexOf(" — ");
            if (separator < 0) {
                return body;
            }
            return body.substring(separator + 3);
        }
    }

    /**
     * Phases run in declaration order, but some transitions skip ahead. With no recipes,
     * LOAD_RECIPES jumps to FINAL_FALLBACK. SOLVE_KNOWN goes to FINAL_FALLBACK when seeding is off
     * or the recipe count is too low. FINAL_FALLBACK goes straight to WRITE when no post-fallback
     * upgrade applies.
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
     * Holds all state for one scan. Each tick() call does one bounded batch of the current phase.
     * The itemIndex and recipeIndex cursors persist between ticks and are reset at every phase
     * change, so a phase can span many ticks.
     */
    private static final class ScanJob {
        private final Object proxy;
        private final List<Item> items;
        private final TreeSet<String> itemIds;
        private final String registryHash;
        private final String signature;
        private final TierRules tiers;
        private final BaselineRules baselineRules;
        private final TagFallbackRules tagFallbackRules;
                /**
                 * Values AutoEMC wrote in an earlier run, keyed by normalized id. An entry is
                 * removed when a different live value takes over ownership, and the map is handed
                 * to the file writer at the end.
                 */
                private final Map<String, Long> autoGeneratedValues;

        /**
         * Working EMC map from item id to value. It starts with live values and gains every
         * generated value through setGenerated or the fallback step. recipeCost and the reverse
         * floor read from it.
         */
        private final Map<String, Long> values = new HashMap<>();
        /**
         * Ids that lacked a usable live value, or that AutoEMC still owns, after step 1. Nothing
         * ever removes ids from this set, so later phases combine it with values to see what is
         * still unsolved.
         */
        private final Set<String> missing = new HashSet<>();
        /**
         * Every id produced by any loaded recipe or mapper conversion. Seeding skips these, so
         * only items that no recipe can make receive a seed value.
         */
        private final Set<String> recipeOutputs = new HashSet<>();
        private final Set<String> smithingOutputs = new HashSet<>();
        /**
         * Index from an input id to the recipes whose only ingredient slot accepts it.
         * reverseSingleInputRecipeFloor uses it.
         */
        private final Map<String, List<RecipeData>> singleInputRecipesByInput = new HashMap<>();
        /**
         * Entries that will be written out. Keys are either plain item ids or stack ids with a
         * custom-data suffix from stackToNss, and setGenerated keeps them in step with values.
         */
        private final Map<String, Long> generated = new HashMap<>();
        /**
         * Items whose value came from step 5. Step 6 reprices only these, and the dependency
         * levels are built only among them.
         */
        private final Set<String> finalFallbackOutputs = new HashSet<>();

        private List<RecipeData> recipes = new ArrayList<>();

        /**
         * Highest tier inherited by each output (lowercase id) from its recipe ingredients. It is
         * rebuilt when recipes load.
         */
        private Map<String, Integer> inheritedTiers = new HashMap<>();
        private Phase phase = Phase.PROJECTE_VALUES;
        private int itemIndex = 0;
        private int recipeIndex = 0;
        private int recipePass = 1;
        private int changesThisPass = 0;
        private int unresolved = 0;
        /**
         * A value of -1 forces the next progress() call to print, whatever the interval setting.
         */
        private int lastProgressPercent = -1;
                /**
                 * Items or recipes handled per tick. It starts at itemsPerTick and, with adaptive
                 * sizing, afterTick changes it.
                 */
                private int currentBatchSize;

                /**
                 * Step 6 pass state. repriceSnapshot is a frozen copy of values taken at the start
                 * of each pass, so increases found within one pass cannot feed each other.
                 * recipeReprices holds the best candidate found for each output in that pass, and
                 * it is applied only when the pass ends.
                 */
                private int postFallbackPass = 1;
                private int postFallbackTotalRaised = 0;
                private int cyclicFallbackItems = 0;
                private int recipeValuesFoundInPhase = 0;
                private final Map<String, Integer> postFallbackLevels = new HashMap<>();
                private Map<String, Long> repriceSnapshot = null;
                private Map<String, Long> recipeReprices = null;

        /**
         * Rule objects and the previously generated values are read once here, so changes to tier,
         * baseline or tag-fallback settings made during a scan take effect only on the next scan.
         */
        private ScanJob(Object proxy, List<Item> items, TreeSet<String> itemIds, String registryHash, String signature) {
            this.proxy = proxy;
            this.items = items;
            this.itemIds = itemIds;
            this.registryHash = registryHash;
            this.signature = signature;
            this.tiers = TierRules.fromConfig();
                        this.baselineRules = BaselineRules.fromConfig();
                        this.tagFallbackRules = TagFallbackRules.fromConfig();
            this.autoGeneratedValues = readAutoGeneratedValues();
                        this.currentBatchSize = AutoEMCConfig.COMMON.itemsPerTick.get();
        }

        /**
         * Dispatches exactly one phase handler per call. Each handler advances its own cursor and
         * sets the next phase when its cursor reaches the end.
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
                 * Without adaptive sizing, itemsPerTick is read again on every call, so a config
                 * change takes effect on the next tick. The result is never below 1, so a zero or
                 * negative setting still makes progress.
                 */
                private int batchSize() {
                        if (!AutoEMCConfig.COMMON.adaptiveBatchSizing.get()) {
                                currentBatchSize = AutoEMCConfig.COMMON.itemsPerTick.get();
                        }
                        return Math.max(1, currentBatchSize);
                }

                /**
                 * Halves the batch when a tick exceeds the target, and grows it by a quarter (at
                 * least 1) when a tick uses less than half the target, capped at itemsPerTick.
                 * Example: target 5 ms and batch 200; a tick of 8 ms gives 100, and a later tick
                 * of 2 ms gives 125.
                 */
                private void afterTick(long elapsedNanos) {
                        if (!AutoEMCConfig.COMMON.adaptiveBatchSizing.get()) {
                                return;
                        }

                        int configuredMax = AutoEMCConfig.COMMON.itemsPerTick.get();
                        double targetMs = AutoEMCConfig.COMMON.adaptiveBatchTargetMs.get();
                        double elapsedMs = elapsedNanos / 1_000_000.0D;

                        if (elapsedMs > targetMs && currentBatchSize > 1) {
                                currentBatchSize = Math.max(1, currentBatchSize / 2);
                        } else if (elapsedMs < targetMs * 0.50D && currentBatchSize < configuredMax) {
                                currentBatchSize = Math.min(configuredMax, currentBatchSize + Math.max(1, currentBatchSize / 4));
                        }
                }

        /**
         * Reads the live EMC for one batch of items. Each item ends up with a known value in
         * values, is released to its live value, or is added to missing.
         */
        private void tickProjectEValues() {
            int end = Math.min(items.size(), itemIndex + batchSize());

            while (itemIndex < end) {
                Item item = items.get(itemIndex++);
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                // Items without a registry key, or whose default stack is empty, are skipped
                // completely. They land in neither values nor missing.
                if (id == null) {
                    continue;
                }

                ItemStack stack = new ItemStack(item);
                if (stack.isEmpty()) {
                    continue;
                }

                String key = id.toString();
                long emc = ProjectECompat.getValue(proxy, stack);

                                // When AutoEMC wrote this id before, the live value may be its own
                                // earlier output, so the arbiter decides ownership. On
                                // RELEASE_TO_LIVE the live value is accepted and the id is dropped
                                // from the owned map; otherwise the item is treated as missing and
                                // priced again.
                                if (isAutoGeneratedId(key, autoGeneratedValues)) {
                                        Long lastAutoEmcValue = autoGeneratedValue(key, autoGeneratedValues);
                                        if (EmcOwnershipArbiter.decide(
                                                        key,
                                                        lastAutoEmcValue == null ? 0L : lastAutoEmcValue,
                                                        emc,
                                                        AutoEMCConfig.COMMON) == EmcOwnershipArbiter.Decision.RELEASE_TO_LIVE) {
                                                values.put(key, emc);
                                                autoGeneratedValues.remove(normalizeGeneratedId(key));
                                                AutoEMCFileLogger.info("[AutoEMC] Released " + key
                                                                + " because another EMC source now reports " + emc
                                                                + " instead of AutoEMC's last value " + lastAutoEmcValue + ".");
                                                continue;
                                        }
                                        missing.add(key);
                    continue;
                }

                // Zero and negative live values, including the 0 that getValue returns on
                // reflection failure, both mark the item as missing.
                if (emc > 0L) {
                    values.put(key, emc);
                } else {
                    missing.add(key);
                }
            }

            progress("Step 1/6 — Checking existing ProjectE EMC", itemIndex, items.size(), "items");

            // Runs once, when the cursor passes the last item. The "already have EMC" count is the
            // item total minus missing, so released items count as known.
            if (itemIndex >= items.size()) {
                announce(
                        "Step 1/6 complete — " + (items.size() - missing.size()) + " items already have ProjectE EMC; "
                                + missing.size() + " still need a value.",
                        "Step 1/6 — Checked items: " + missing.size() + " still need a value."
                );
                detail("Step 2/6 — Reading loaded recipes.");
                phase = Phase.LOAD_RECIPES;
            }
        }

        /**
         * Runs in a single tick rather than in batches: every recipe and mapper conversion is
         * read, indexed and tier-scanned here.
         */
        private void tickLoadRecipes() {
            if (!AutoEMCConfig.COMMON.solveRecipes.get()) {
                recipes = new ArrayList<>();
            } else {
                                recipes = readRecipes(server);
            }

            // The indexes are cleared before they are rebuilt, so they reflect only the recipes
            // loaded in this call.
            recipeOutputs.clear();
                        smithingOutputs.clear();
                        singleInputRecipesByInput.clear();
                        int smithingRecipeCount = 0;
            for (RecipeData recipe : recipes) {
                recipeOutputs.add(recipe.output);
                                indexSingleInputRecipe(recipe);
                                if (recipe.smithing) {
                                        smithingOutputs.add(recipe.output);
                        smithingRecipeCount++;
                                }
            }

            // Tier inheritance looks only at direct ingredients and is computed once per scan.
            inheritedTiers = findInheritedTiers(recipes, tiers);
                        int minRecipes = AutoEMCConfig.COMMON.minimumUsableRecipesBeforeFallback.get();

            // A low recipe count does not stop the scan. It makes recipeRegistryHealthy false,
            // which later blocks seeding and final fallback. With recipe solving off, only the
            // success summary is printed.
            if (AutoEMCConfig.COMMON.solveRecipes.get() && recipes.size() < minRecipes) {
                warn("Only " + recipes.size() + " usable recipes loaded; normal fallback will be blocked by safety guard (minimum " + minRecipes + ").");
            } else {
                announce(
                                        "Step 2/6 complete — " + recipes.size() + " usable recipes loaded, including "
                                                        + smithingRecipeCount + " Smithing Table recipes with both base and addition inputs.",
                        "Step 2/6 — Loaded " + recipes.size() + " recipes."
                );
            }

            // With no recipes, both solve phases and seeding are skipped and the job goes straight
            // to final fallback.
            if (recipes.isEmpty()) {
                itemIndex = 0;
                lastProgressPercent = -1;
                phase = Phase.FINAL_FALLBACK;
            } else {
                recipeIndex = 0;
                recipePass = 1;
                changesThisPass = 0;
                                recipeValuesFoundInPhase = 0;
                lastProgressPercent = -1;
                detail("Step 2/6 — Recipe solving from ProjectE values: pass 1/" + AutoEMCConfig.COMMON.maxRecipePasses.get() + " started.");
                phase = Phase.SOLVE_KNOWN;
            }
        }

        private void tickSolveKnown() {
            // Pass without seeds: only live values are available as ingredient prices at first.
            solveRecipeBatch("Step 2/6 — ProjectE recipe pass ", false);
        }

        /**
         * Seeds source materials: items that are still missing, still have no value and are never
         * a recipe output. Their fallback value lets the following recipe passes price what is
         * made from them.
         */
        private void tickSeedSources() {
            int end = Math.min(items.size(), itemIndex + batchSize());

            while (itemIndex < end) {
                Item item = items.get(itemIndex++);
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (id == null) {
                    continue;
                }

                String key = id.toString();
                if (!missing.contains(key) || values.containsKey(key) || recipeOutputs.contains(key)) {
                    continue;
                }

                ItemStack stack = new ItemStack(item);
                if (stack.isEmpty()) {
                    continue;
                }

                                // The fallback may be raised by the reverse single-input floor,
                                // which uses recipe outputs that were already solved in the first
                                // solve phase.
                                long value = fallbackValueFor(key, stack);
                if (value > 0L) {
                    setGenerated(key, value);
                }
            }

            progress("Step 3/6 — Seeding raw/source materials", itemIndex, items.size(), "items");

            // Once all items are seeded, pass counters are reset and solving repeats with seeds
            // included.
            if (itemIndex >= items.size()) {
                announce(
                        "Step 3/6 complete — source materials received fallback EMC once.",
                        "Step 3/6 — Gave base materials a starting value."
                );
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
         * Solves one batch of recipes for outputs that are still unpriced. A new value goes into
         * values straight away, so later recipes in the same pass can already use it. Passes
         * repeat while a pass finds something and the pass limit is not reached; afterwards the
         * job moves to seeding or to final fallback.
         */
        private void solveRecipeBatch(String label, boolean seededPass) {
            int end = Math.min(recipes.size(), recipeIndex + batchSize());
                        // Controls how an ingredient slot with several accepted items is priced:
                        // the highest priced option when true, otherwise the cheapest.
                        boolean chooseHighestOption = AutoEMCConfig.COMMON.allowRecipeValueIncrease.get();

            while (recipeIndex < end) {
                RecipeData recipe = recipes.get(recipeIndex++);

                // Outputs with a usable live value are never overwritten by recipe solving.
                if (!missing.contains(recipe.output)) {
                    continue;
                }

                // Once an output has a value, later recipes for it are ignored. Across passes, the
                // first recipe in list order that can be fully priced decides the value.
                if (values.containsKey(recipe.output)) {
                    continue;
                }

                                Long recipeValue = recipeCost(recipe, values, chooseHighestOption);
                if (recipeValue == null || recipeValue <= 0L) {
                    continue;
                }

                                // The tier minimum acts as a floor. Example: a recipe cost of 40
                                // for an output that inherits the STRONG tier, with
                                // strongMinimumEmc 1000, stores 1000.
                                recipeValue = Math.max(recipeValue, tierMinimum(getTierFor(recipe.output)));
                setGenerated(recipe.output, recipeValue);
                                if (recipe.smithing) {
                                        AutoEMCFileLogger.smithingSolved(
                                                        recipe.output,
                                                        recipeValue,
                                                        "recipe solve",
                                                        describeIngredients(recipe.ingredients)
                                        );
                                }
                changesThisPass++;
            }

            progress(label + recipePass + "/" + AutoEMCConfig.COMMON.maxRecipePasses.get(), recipeIndex, recipes.size(), "recipes");

            // The pass is not finished; the next tick continues from recipeIndex.
            if (recipeIndex < recipes.size()) {
                return;
            }

                        recipeValuesFoundInPhase += changesThisPass;
            detail(label + recipePass + "/" + AutoEMCConfig.COMMON.maxRecipePasses.get()
                    + " complete — " + changesThisPass + " new item values found.");

            // Example: with maxRecipePasses 5, a third pass that finds 0 new values stops early,
            // while a fifth pass stops even if it found values.
            if (changesThisPass > 0 && recipePass < AutoEMCConfig.COMMON.maxRecipePasses.get()) {
                recipePass++;
                recipeIndex = 0;
                changesThisPass = 0;
                lastProgressPercent = -1;
                detail(label + recipePass + "/" + AutoEMCConfig.COMMON.maxRecipePasses.get() + " started.");
                return;
            }

            // Only the first solve phase can lead to seeding, and only when seeding and fallback
            // are both enabled and enough recipes loaded. The seeded solve phase always goes to
            // final fallback, which keeps seeding to a single round.
            if (!seededPass
                    && AutoEMCConfig.COMMON.seedFallbackMaterialsForRecipes.get()
                    && AutoEMCConfig.COMMON.useFallbackForUnsolvable.get()
                    && recipeRegistryHealthy()) {
                itemIndex = 0;
                lastProgressPercent = -1;
                announce(
                        "Step 3/6 — Finding source materials with no recipe output.",
                        "Step 3/6 — Found " + recipeValuesFoundInPhase + " values from recipes. Looking for base materials next..."
                );
                phase = Phase.SEED_SOURCES;
            } else {
                itemIndex = 0;
                lastProgressPercent = -1;
                announce(
                        "Step 5/6 — Assigning fallback EMC only where a recipe still could not solve the item.",
                        "Step 5/6 — Found " + recipeValuesFoundInPhase + " values from recipes. Filling in the rest..."
                );
                phase = Phase.FINAL_FALLBACK;
            }
        }

        /**
         * Gives every still-unpriced missing item a fallback value, records it as a final fallback
         * output, and adds per-stack entries for stacks whose id differs from the base id.
         */
        private void tickFinalFallback() {
            int end = Math.min(items.size(), itemIndex + batchSize());

            // When fallback is not allowed, the loop still advances the cursor but assigns
            // nothing, so these items count as unresolved.
            boolean fallbackAllowed = AutoEMCConfig.COMMON.useFallbackForUnsolvable.get()
                    && recipeRegistryHealthy();
            // Either setting turns on variant scanning, but collectStacks returns just the default
            // stack in both cases.
            boolean scanNbt = AutoEMCConfig.COMMON.scanNbtVariants.get()
                    || AutoEMCConfig.COMMON.runNbtPassAfterBasicPass.get();

            while (itemIndex < end) {
                Item item = items.get(itemIndex++);
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (id == null) {
                    continue;
                }

                String baseKey = id.toString();
                if (!missing.contains(baseKey)) {
                    continue;
                }

                if (values.containsKey(baseKey)) {
                    continue;
                }

                if (!fallbackAllowed) {
                    continue;
                }

                ItemStack baseStack = new ItemStack(item);
                if (!baseStack.isEmpty() && !generated.containsKey(baseKey)) {
                    long baseValue = fallbackValueFor(baseKey, baseStack);
                    // A zero fallback, for example from a protected cheap item, is replaced by
                    // minimumEmc, or by 1 when that setting is below 1. This happens because the
                    // base item must not stay unpriced.
                    if (baseValue <= 0L) {
                        baseValue = Math.max(1L, AutoEMCConfig.COMMON.minimumEmc.get());
                    }
                    generated.put(baseKey, baseValue);
                    values.put(baseKey, baseValue);
                    finalFallbackOutputs.add(baseKey);
                                        if (isSmithingOutput(baseKey)) {
                                                AutoEMCFileLogger.smithingFallback(
                                                                baseKey,
                                                                baseValue,
                                                                "No complete usable Smithing Table value was available before final fallback."
                                                );
                                        }
                }

                // For a default stack without custom data, entryId equals baseKey, which was just
                // written to generated, so that stack is skipped. Only stacks with a custom-data
                // suffix add extra entries.
                for (ItemStack stack : collectStacks(item, scanNbt)) {
                    if (stack.isEmpty()) {
                        continue;
                    }

                    String entryId = stackToNss(stack);

                    // Stacks that already have a live value are left alone, unless AutoEMC owns
                    // the stack id or the base id; in that case the fallback entry is regenerated.
                    if (ProjectECompat.hasValue(proxy, stack)
                            && !isAutoGeneratedId(entryId, autoGeneratedValues)
                            && !isAutoGeneratedId(baseKey, autoGeneratedValues)) {
                        continue;
                    }

                    if (generated.containsKey(entryId)) {
                        continue;
                    }

                                        long value = fallbackValueFor(baseKey, stack);

                    if (value <= 0L) {
                        continue;
                    }

                    generated.put(entryId, value);

                    // A variant's value becomes the base value only when the base item is still
                    // unpriced. A value set earlier for the base item is never replaced by a
                    // variant's.
                    if (!values.containsKey(baseKey)) {
                        values.put(baseKey, value);
                        finalFallbackOutputs.add(baseKey);
                                                if (isSmithingOutput(baseKey)) {
                                                        AutoEMCFileLogger.smithingFallback(
                                                                        baseKey,
                                                                        value,
                                                                        "No complete usable Smithing Table value was available before final fallback."
                                                        );
                                                }
                    }
                }
            }

            progress("Step 5/6 — Assigning final fallback EMC", itemIndex, items.size(), "items");

                        if (itemIndex >= items.size()) {
                                // The unresolved count is taken before step 6, which only raises
                                // values that already exist and so cannot change it.
                                unresolved = countUnresolved();

                                // Step 6 runs only when it is enabled, recipes exist and at least
                                // one item got a final fallback value.
                                if (AutoEMCConfig.COMMON.postFallbackRecipeUpgrade.get()
                                                && !recipes.isEmpty()
                                                && !finalFallbackOutputs.isEmpty()) {
                                        recipeIndex = 0;
                                        postFallbackPass = 1;
                                        postFallbackTotalRaised = 0;
                                        lastProgressPercent = -1;
                                        repriceSnapshot = null;
                                        recipeReprices = null;
                                        announce(
                                                        "Step 5/6 complete — final fallback values assigned. Step 6/6 will now improve those values through recipe chains.",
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
                 * Raises final fallback outputs to their recipe cost, pass by pass. Each pass
                 * prices recipes from a frozen snapshot, keeps the best candidate for each output,
                 * and applies all candidates together at the end of the pass.
                 */
                private void tickRepriceFallbackOutputs() {
                        // A zero cursor together with a null snapshot marks the start of a new
                        // pass, because both are reset when a pass is scheduled.
                        if (recipeIndex == 0 && repriceSnapshot == null) {
                                startPostFallbackPass();
                        }

                        int end = Math.min(recipes.size(), recipeIndex + batchSize());
                        boolean chooseHighestOption = AutoEMCConfig.COMMON.allowRecipeValueIncrease.get();

                        while (recipeIndex < end) {
                                RecipeData recipe = recipes.get(recipeIndex++);
                                String output = recipe.output;

                                // Only items priced by final fallback can be raised here. Live
                                // values and values solved from recipes are never touched.
                                if (!finalFallbackOutputs.contains(output)) {
                                        continue;
                                }

                                // Prices from the snapshot rather than values, so a value raised
                                // in this pass cannot affect other outputs until the next pass.
                                Long recipeValue = postFallbackRecipeCost(recipe, repriceSnapshot, chooseHighestOption);
                                if (recipeValue == null || recipeValue <= 0L) {
                                        continue;
                                }

                                long current = values.containsKey(output) ? values.get(output) : 0L;
                                long candidate = Math.max(recipeValue, tierMinimum(getTierFor(output)));
                                // Values can only go up. Example: a fallback of 32 and a recipe
                                // cost of 90 store 90; another recipe for the same output costing
                                // 120 replaces it, and one costing 80 is ignored.
                                if (candidate <= current) {
                                        continue;
                                }

                                Long best = recipeReprices.get(output);
                                if (best != null && candidate <= best) {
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
                                        "Step 6/6 — Upgrading fallback recipe outputs: pass " + postFallbackPass + "/"
                                                        + AutoEMCConfig.COMMON.maxRecipePasses.get(),
                                        recipeIndex,
                                        recipes.size(),
                                        "recipes"
                        );

                        if (recipeIndex < recipes.size()) {
                                return;
                        }

                        // Applying through setGenerated updates both values and generated. Each
                        // output that got a candidate counts once, however many recipes raised it.
                        int raisedThisPass = 0;
                        for (Map.Entry<String, Long> entry : recipeReprices.entrySet()) {
                                setGenerated(entry.getKey(), entry.getValue());
                                raisedThisPass++;
                        }

                        postFallbackTotalRaised += raisedThisPass;
                        detail(
                                        "Step 6/6 — Post-fallback recipe pass " + postFallbackPass + "/"
                                                        + AutoEMCConfig.COMMON.maxRecipePasses.get()
                                                        + " complete — " + raisedThisPass + " values increased."
                        );

                        // Another pass is needed so that components raised in this pass can lift
                        // the outputs made from them, priced from a new snapshot.
                        if (raisedThisPass > 0 && postFallbackPass < AutoEMCConfig.COMMON.maxRecipePasses.get()) {
                                postFallbackPass++;
                                recipeIndex = 0;
                                lastProgressPercent = -1;
                                repriceSnapshot = null;
                                recipeReprices = null;
                                detail(
                                                "Step 6/6 — Starting pass " + postFallbackPass + "/"
                                                                + AutoEMCConfig.COMMON.maxRecipePasses.get()
                                                                + " so upgraded components can feed their downstream recipes."
                                );
                                return;
                        }

                        // With a count above 0 the loop exited only because of the pass limit, so
                        // the message names that reason.
                        String stopReason = raisedThisPass == 0
                                        ? "no further increases were possible"
                                        : "the configured pass limit was reached";
                        announce(
                                        "Step 6/6 complete — " + postFallbackTotalRaised
                                                        + " fallback values increased across " + postFallbackPass
                                                        + " pass(es); " + stopReason + "."
                                                        + (cyclicFallbackItems > 0
                                                                        ? " " + cyclicFallbackItems
                                                                                        + " cyclic fallback item(s) were kept safe from recipe-loop inflation."
                                                                        : ""),
                                        "Step 6/6 — Improved " + postFallbackTotalRaised + " values using recipe chains."
                        );

                        // Clears per-pass state so a stray call cannot reuse a snapshot from a
                        // finished phase.
                        repriceSnapshot = null;
                        recipeReprices = null;
                        phase = Phase.WRITE;
                }

                /**
                 * Takes a copy of the current values for the pass and starts an empty candidate
                 * map. Dependency levels are computed only on the first pass, from the values and
                 * fallback set as they stand then.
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

                // Orders fallback outputs topologically by their fallback-only dependencies;
                // items that never receive a level are part of a recipe cycle.
                private void preparePostFallbackLevels() {
                        // Kahn-style ordering: an edge runs from each fallback dependency to the
                        // output that uses it, and a node's indegree is its number of distinct
                        // fallback dependencies.
                        postFallbackLevels.clear();
                        cyclicFallbackItems = 0;

                        Map<String, Set<String>> outgoing = new HashMap<>();
                        Map<String, Integer> indegree = new HashMap<>();
                        for (String item : finalFallbackOutputs) {
                                outgoing.put(item, new HashSet<>());
                                indegree.put(item, 0);
                        }

                        for (RecipeData recipe : recipes) {
                                if (!finalFallbackOutputs.contains(recipe.output)) {
                                        continue;
                                }
                                Set<String> dependencies = getFallbackDependencies(recipe);
                                for (String dependency : dependencies) {
                                        // A recipe that uses its own output as an ingredient does
                                        // not add a self-edge, so that alone does not make the
                                        // output cyclic.
                                        if (dependency.equals(recipe.output)) {
                                                continue;
                                        }
                                        Set<String> targets = outgoing.get(dependency);
                                        // Set.add returns false for an edge that already exists,
                                        // so two recipes with the same dependency raise the
                                        // indegree only once.
                                        if (targets != null && targets.add(recipe.output)) {
                                                indegree.put(recipe.output, indegree.get(recipe.output) + 1);
                                        }
                                }
                        }

                        // Items with no fallback dependencies start at level 0 and seed the queue.
                        Deque<String> ready = new ArrayDeque<>();
                        for (Map.Entry<String, Integer> entry : indegree.entrySet()) {
                                if (entry.getValue() == 0) {
                                        postFallbackLevels.put(entry.getKey(), 0);
                                        ready.addLast(entry.getKey());
                                }
                        }

                        while (!ready.isEmpty()) {
                                String current = ready.removeFirst();
                                int currentLevel = postFallbackLevels.get(current);
                                for (String target : outgoing.get(current)) {
                                        // The level is the longest path from a root. Example: A at
                                        // level 0; B made from A gets level 1; C made from A and B
                                        // ends at level 2 once both have been processed.
                                        int targetLevel = Math.max(
                                                        postFallbackLevels.containsKey(target) ? postFallbackLevels.get(target) : 0,
                                                        currentLevel + 1
                                        );
                                        postFallbackLevels.put(target, targetLevel);
                                        int remaining = indegree.get(target) - 1;
                                        indegree.put(target, remaining);
                                        // A target enters the queue only after all its
                                        // dependencies are processed. Nodes on a cycle, such as X
                                        // made from Y and Y made from X, never reach zero and stay
                                        // without a level.
                                        if (remaining == 0) {
                                                ready.addLast(target);
                                        }
                                }
                        }

                        for (String item : finalFallbackOutputs) {
                                if (!postFallbackLevels.containsKey(item)) {
                                        cyclicFallbackItems++;
                                }
                        }
                }

                /**
                 * An ingredient slot creates a dependency only when none of its options has a
                 * value from outside the fallback set. Example: a slot accepting iron_ingot (live
                 * value) or fallback_x adds no edge, while a slot accepting only fallback_x and
                 * fallback_y adds both.
                 */
                private Set<String> getFallbackDependencies(RecipeData recipe) {
                        Set<String> dependencies = new HashSet<>();
                        for (IngredientData ingredient : recipe.ingredients) {
                                boolean hasExternalOption = false;
                                for (String option : ingredient.options) {
                                        if (values.containsKey(option) && !finalFallbackOutputs.contains(option)) {
                                                hasExternalOption = true;
                                                break;
                                        }
                                }

                                if (hasExternalOption) {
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
                 * Works like recipeCost, except that an option from the fallback set is usable
                 * only when its level is strictly below the output's level. Outputs without a
                 * level (cyclic items) can use only options priced from outside the fallback set.
                 * Example: for an output at level 2, a level 1 option counts and a level 2 option
                 * is skipped.
                 */
                private Long postFallbackRecipeCost(RecipeData recipe, Map<String, Long> availableValues,
                                boolean chooseHighestOption) {
                        Integer outputLevel = postFallbackLevels.get(recipe.output);
                        long total = 0L;

                        for (IngredientData ingredient : recipe.ingredients) {
                                Long chosen = null;

                                for (String option : ingredient.options) {
                                        Long value = availableValues.get(option);
                                        if (value == null || value <= 0L) {
                                                continue;
                                        }

                                        if (finalFallbackOutputs.contains(option)) {
                                                Integer ingredientLevel = postFallbackLevels.get(option);
                                                if (outputLevel == null || ingredientLevel == null
                                                                || ingredientLevel >= outputLevel) {
                                                        continue;
                                                }
                                        }

                                        if (chosen == null) {
                                                chosen = value;
                                        } else if (chooseHighestOption) {
                                                chosen = Math.max(chosen, value);
                                        } else {
                                                chosen = Math.min(chosen, value);
                                        }
                                }

                                // If any slot has no usable option, the whole recipe cannot be
                                // priced in this pass.
                                if (chosen == null) {
                                        return null;
                                }

                                // The sum is capped at Long.MAX_VALUE instead of overflowing, and
                                // the capped value is returned without dividing by the output
                                // count.
                                if (Long.MAX_VALUE - total < chosen) {
                                        return Long.MAX_VALUE;
                                }
                                total += chosen;
                        }

                        // The cost is split across the output count and is at least 1. Example:
                        // total 64 with 4 outputs gives 16; total 3 with 4 outputs gives 0, which
                        // becomes 1.
                        return Math.max(1L, total / Math.max(1, recipe.outputCount));
                }

        /**
         * Runs in one tick. It hands every generated entry, together with the previously owned
         * values, to the file writer, which returns how many entries changed. It then saves the
         * solve state and the known item list.
         */
        private void tickWrite() {
            List<CustomEmcJsonEntry> output = new ArrayList<>();
            for (Map.Entry<String, Long> entry : generated.entrySet()) {
                output.add(new CustomEmcJsonEntry(entry.getKey(), entry.getValue()));
            }

            int changed = CustomEmcFileWriter.mergeAndWrite(output, autoGeneratedValues);

            SolveState state = new SolveState();
            state.registryHash = registryHash;
            state.scanSignature = signature;
            state.solverVersion = SOLVER_VERSION;
            // The state counts as completed unless fallback was wanted but blocked by too few
            // recipes. An incomplete state stops the next startup from skipping, so it tries
            // again.
            state.completed = !AutoEMCConfig.COMMON.useFallbackForUnsolvable.get() || recipeRegistryHealthy();
            // Statistics saved to the state file: missing.size() counts items still owned by
            // AutoEMC, not just items that lack a live value.
            state.knownProjectEValues = items.size() - missing.size();
            state.missingNormalItems = missing.size();
            state.recipeCount = recipes.size();
            state.recipeSolvedEntries = generated.size();
            state.unresolvedNormalItems = unresolved;
            state.writtenEntries = changed;

            writeState(state);
            ItemRegistryTracker.writeKnown(itemIds);

            // Clearing the job here ends the scan. onServerTick still calls afterTick through its
            // local reference in this same tick.
            job = null;

            if (changed > 0) {
                // The reload is scheduled rather than run here, and runs on a later tick through
                // reloadCountdown.
                if (AutoEMCConfig.COMMON.reloadProjectEAfterWrite.get()) {
                    announce(
                            "Complete — wrote or updated " + changed + " AutoEMC entries. /reload runs in one second; restart is still preferred."
                    );
                    reloadCountdown = RELOAD_DELAY_TICKS;
                } else {
                    announce(
                            "Complete — wrote or updated " + changed + " AutoEMC entries. Restart Minecraft/server to load them."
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
         * With recipe solving off the check always passes. Example: with a minimum of 100 and 40
         * loaded recipes it fails, which blocks seeding, final fallback and a completed state.
         */
        private boolean recipeRegistryHealthy() {
            return !AutoEMCConfig.COMMON.solveRecipes.get()
                    || recipes.size() >= AutoEMCConfig.COMMON.minimumUsableRecipesBeforeFallback.get();
        }

        /**
         * Takes the higher of the item's own configured tier and any tier inherited from its
         * recipe ingredients. The inherited map is keyed by lowercase id, so the lookup
         * lowercases.
         */
        private int getTierFor(String itemId) {
            int tier = tiers.getTier(itemId);
            Integer inherited = inheritedTiers.get(itemId.toLowerCase(Locale.ROOT));
            if (inherited != null) {
                tier = Math.max(tier, inherited);
            }
            return tier;
        }

        /**
         * For NONE this returns 0, so the floor never changes untiered items.
         */
        private long tierMinimum(int tier) {
            return tiers.minimum(tier);
        }

                /**
                 * Only recipes with exactly one ingredient slot are indexed, under every id that
                 * slot accepts. A mapper conversion with an input count of 2 expands into two
                 * slots and so is not indexed.
                 */
                private void indexSingleInputRecipe(RecipeData recipe) {
                        if (recipe.ingredients.size() != 1) {
                                return;
                        }

                        for (String option : recipe.ingredients.get(0).options) {
                                List<RecipeData> indexed = singleInputRecipesByInput.computeIfAbsent(option, ignored -> new ArrayList<>());
                                indexed.add(recipe);
                        }
                }

                /**
                 * Computes the rule-based fallback for the item's effective tier, then raises it
                 * to the reverse single-input floor when that floor is higher.
                 */
                private long fallbackValueFor(String itemId, ItemStack stack) {
                        long value = fallbackValue(
                                        stack,
                                        getTierFor(itemId),
                                        tiers,
                                        baselineRules,
                                        tagFallbackRules
                        );
                        Long reverseFloor = reverseSingleInputRecipeFloor(itemId);
                        if (reverseFloor != null && reverseFloor > value) {
                                return reverseFloor;
                        }
                        return value;
                }

                // A single-input recipe turning this item into N outputs means the item is worth at least N outputs.
                private Long reverseSingleInputRecipeFloor(String itemId) {
                        // Example: a block whose only recipe turns it into 9 ingots valued 256
                        // gets a floor of 2304. Only outputs that already have a positive value
                        // count, recipes whose output is the item itself are ignored, and the
                        // largest product wins.
                        List<RecipeData> indexed = singleInputRecipesByInput.get(itemId);
                        if (indexed == null || indexed.isEmpty()) {
                                return null;
                        }

                        Long best = null;
                        for (RecipeData recipe : indexed) {
                                if (itemId.equals(recipe.output)) {
                                        continue;
                                }
                                Long outputValue = values.get(recipe.output);
                                if (outputValue == null || outputValue <= 0L) {
                                        continue;
                                }
                                // Saturates at Long.MAX_VALUE so that a huge output value times
                                // the count cannot turn negative.
                                long candidate = safeMultiply(outputValue, Math.max(1, recipe.outputCount));
                                if (best == null || candidate > best) {
                                        best = candidate;
                                }
                        }
                        return best;
                }

                /**
                 * A multiplier of 1 or less returns the value unchanged; any larger product that
                 * would overflow returns Long.MAX_VALUE.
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
         * The only path that keeps generated and values in step for solved outputs. Logging every
         * addition is optional because it can produce one line per item.
         */
        private void setGenerated(String itemId, long value) {
            generated.put(itemId, value);
            values.put(itemId, value);

            if (AutoEMCConfig.COMMON.logAddedItems.get()) {
                AutoEMC.LOGGER.info("AutoEMC: {} -> {}", itemId, value);
            }
        }

        /**
         * Counts missing ids that still have no value, which happens when fallback was blocked or
         * nothing could price the item.
         */
        private int countUnresolved() {
            int count = 0;
            for (String id : missing) {
                if (!values.containsKey(id)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Reports progress at most once per configured percent step. Example with an interval of
         * 10: after 20%, a 25% update is suppressed and 30% is shown. 100% always shows unless it
         * was the last value printed, and the first call after a reset always shows.
         */
        private void progress(String task, int done, int total, String unit) {
            int safeTotal = Math.max(1, total);
            // The multiplication is done in long and the total is at least 1, so an empty list
            // reports 0% instead of dividing by zero.
            int percent = (int) ((done * 100L) / safeTotal);
            int interval = AutoEMCConfig.COMMON.progressUpdatePercent.get();

            if (percent == lastProgressPercent) {
                return;
            }

            if (percent < 100 && lastProgressPercent >= 0 && percent < lastProgressPercent + interval) {
                return;
            }

            lastProgressPercent = percent;
            int left = Math.max(0, total - done);
            detail(task + " — " + percent + "% (" + done + "/" + total + " " + unit + ", " + left + " remaining).");
        }
    }

        /**
         * Sums, for each ingredient slot, the chosen positive value among its accepted items, then
         * divides by the output count. Slots repeat for repeated items. Example: eight slots of
         * cobblestone worth 1 make a furnace worth 8. If any slot has no positive option, the
         * result is null.
         */
        private static Long recipeCost(RecipeData recipe, Map<String, Long> availableValues,
                        boolean chooseHighestOption) {
        long total = 0L;

        for (IngredientData ingredient : recipe.ingredients) {
            Long chosen = null;

            for (String option : ingredient.options) {
                Long value = availableValues.get(option);

                if (value == null || value <= 0L) {
                    continue;
                }

                if (chosen == null) {
                    chosen = value;
                } else if (chooseHighestOption) {
                    chosen = Math.max(chosen, value);
                } else {
                    chosen = Math.min(chosen, value);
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

        return Math.max(1L, total / Math.max(1, recipe.outputCount));
    }

        /**
         * A failure while iterating game recipes ends that part, but the recipes gathered so far
         * and all mapper conversions are still returned.
         */
        private static List<RecipeData> readRecipes(MinecraftServer server) {
                List<RecipeData> result = new ArrayList<>();

                try {
                        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
                                RecipeData data = toRecipeData(holder.id(), holder.value());
                                if (data != null) {
                                        result.add(data);
                                }
                        }
                } catch (Throwable error) {
                        AutoEMC.LOGGER.warn("AutoEMC: failed to read loaded recipes.", error);
                        AutoEMCFileLogger.error("Failed to read loaded recipes.", error);
                }

                List<RecipeData> mapperRecipes = readMapperConversions();
                if (!mapperRecipes.isEmpty()) {
                        result.addAll(mapperRecipes);
                        AutoEMCFileLogger.info("[AutoEMC] Added " + mapperRecipes.size()
                                        + " bundled mapper conversion(s) to recipe solving.");
                }

                return result;
        }

        /**
         * The tag cache is cleared first, so conversions in this scan see the current tag
         * contents.
         */
        private static List<RecipeData> readMapperConversions() {
                List<RecipeData> result = new ArrayList<>();
                MAPPER_TAG_OPTIONS_CACHE.clear();
                for (EmcConversion conversion : EmcMapperRegistry.collect(AutoEMCConfig.COMMON)) {
                        RecipeData recipe = mapperConversionToRecipe(conversion);
                        if (recipe != null) {
                                result.add(recipe);
                        }
                }
                return result;
        }

        /**
         * Rejects a whole conversion when its output is not a registered item, it has no inputs,
         * an input count is outside 1 to 4096, or an input cannot be resolved. Counts are expanded
         * into repeated slots. Example: a tag input with count 3 adds three identical slots, so
         * its cost is three times the chosen option.
         */
        private static RecipeData mapperConversionToRecipe(EmcConversion conversion) {
                if (conversion == null
                                || !isKnownItemId(conversion.output)
                                || conversion.inputs == null
                                || conversion.inputs.isEmpty()) {
                        return null;
                }

                List<IngredientData> parsedIngredients = new ArrayList<>();
                for (EmcConversion.Input input : conversion.inputs) {
                        int count = input == null ? 0 : input.count;
                        if (count <= 0 || count > 4096) {
                                return null;
                        }

                        IngredientData data = mapperIngredient(input.type, input.id);
                        if (data == null || data.options.isEmpty()) {
                                return null;
                        }

                        for (int i = 0; i < count; i++) {
                                parsedIngredients.add(data);
                        }
                }

                RecipeData recipe = new RecipeData();
                // The output id is lowercased so it matches the registry-derived ids used
                // everywhere else in the solver.
                recipe.output = conversion.output.toLowerCase(Locale.ROOT);
                recipe.outputCount = Math.max(1, conversion.outputCount);
                recipe.smithing = false;
                recipe.ingredients = parsedIngredients;
                return recipe;
        }

        /**
         * Only "item" and "tag" inputs are understood; any other type makes the caller drop the
         * conversion.
         */
        private static IngredientData mapperIngredient(String type, String id) {
                IngredientData data = new IngredientData();
                if ("item".equals(type)) {
                        if (!isKnownItemId(id)) {
                                return null;
                        }
                        data.options.add(id.toLowerCase(Locale.ROOT));
                        return data;
                }

                if ("tag".equals(type)) {
                        ResourceLocation tag = ResourceLocation.tryParse(id);
                        if (tag == null) {
                                return null;
                        }
                        data.options.addAll(mapperTagOptions(tag));
                        // A tag with no matching registered items counts as unresolved.
                        return data.options.isEmpty() ? null : data;
                }

                return null;
        }

        /**
         * Scans the whole item registry once per distinct tag per scan, building a stack for each
         * item to read its tags. The result, even an empty list, is cached for the rest of the
         * scan.
         */
        private static List<String> mapperTagOptions(ResourceLocation tag) {
                String key = tag.toString();
                List<String> cached = MAPPER_TAG_OPTIONS_CACHE.get(key);
                if (cached != null) {
                        return cached;
                }

                List<String> options = new ArrayList<>();
                for (Item item : BuiltInRegistries.ITEM) {
                        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
                        if (itemId == null) {
                                continue;
                        }

                        if (new ItemStack(item).getTags().anyMatch(tagKey -> tag.equals(tagKey.location()))) {
                                options.add(itemId.toString());
                        }
                }

                MAPPER_TAG_OPTIONS_CACHE.put(key, options);
                return options;
        }

        /**
         * An id that does not parse, or is not registered, counts as unknown.
         */
        private static boolean isKnownItemId(String rawId) {
                ResourceLocation id = ResourceLocation.tryParse(rawId);
                return id != null && BuiltInRegistries.ITEM.containsKey(id);
        }

        /**
         * Converts one game recipe into slot lists of item ids. Special recipes, trim recipes,
         * recipes with an empty result and recipes with no priceable slot are dropped. A slot that
         * resolves to no item drops the whole recipe, and any exception is logged and yields null.
         */
        private static RecipeData toRecipeData(ResourceLocation recipeId, Recipe<?> recipe) {
        try {
            if (recipe.isSpecial()) {
                return null;
            }

            // Reads the static server for registry access; it is set before readRecipes is ever
            // reached.
            ItemStack result = recipe.getResultItem(server.registryAccess());
            if (result.isEmpty()) {
                return null;
            }

            ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(result.getItem());
            if (resultId == null) {
                return null;
            }

                        List<IngredientData> ingredients = new ArrayList<>();

                        if (recipe instanceof SmithingTrimRecipe) {
                                return null;
                        }

                        List<Ingredient> recipeIngredients;
                        if (recipe instanceof SmithingTransformRecipe smithingTransform) {
                                recipeIngredients = getSmithingIngredients(smithingTransform);
                                if (recipeIngredients == null) {
                                        return null;
                                }
                        } else {
                                recipeIngredients = recipe.getIngredients();
                        }

                        for (Ingredient ingredient : recipeIngredients) {
                // Empty slots, such as blank cells in a shaped grid, are skipped rather than
                // rejecting the recipe.
                if (ingredient == null || ingredient.isEmpty()) {
                    continue;
                }

                IngredientData data = toIngredientData(ingredient);
                                if (data == null) {
                                        return null;
                                }
                ingredients.add(data);
            }

            if (ingredients.isEmpty()) {
                return null;
            }

            RecipeData data = new RecipeData();
            data.output = resultId.toString();
            data.outputCount = Math.max(1, result.getCount());
                        // Only transform recipes are flagged as smithing, and only they get the
                        // dedicated smithing log entries.
                        data.smithing = recipe instanceof SmithingTransformRecipe;
            data.ingredients = ingredients;
                        if (data.smithing) {
                                AutoEMCFileLogger.smithingRecipe(data.output, describeIngredients(data.ingredients));
                        }
            return data;
        } catch (Throwable error) {
                        AutoEMC.LOGGER.debug("AutoEMC: skipped recipe {} after {}.", recipeId(recipeId, recipe), error.getClass().getSimpleName());
                        AutoEMCFileLogger.warn("Skipped recipe " + recipeId(recipeId, recipe) + " after "
                                        + error.getClass().getSimpleName() + ".");
            return null;
        }
    }

        /**
         * Names a recipe in log lines, falling back to the recipe's class name when no id is
         * given.
         */
        private static String recipeId(ResourceLocation recipeId, Recipe<?> recipe) {
                if (recipeId != null) {
                        return recipeId.toString();
                }
                return recipe == null ? "<null>" : recipe.getClass().getName();
        }

        // Reads the template, base and addition ingredients reflectively from the recipe's fields.
        private static List<Ingredient> getSmithingIngredients(SmithingRecipe recipe) {
                // Collects every non-empty Ingredient field declared directly on the recipe's
                // class. Empty fields are dropped, so a recipe with an empty template slot gives
                // two entries and is rejected below.
                List<Ingredient> ingredients = new ArrayList<>();
                try {
                        for (Field field : recipe.getClass().getDeclaredFields()) {
                                if (!Ingredient.class.isAssignableFrom(field.getType())) {
                                        continue;
                                }
                                field.setAccessible(true);
                                Object value = field.get(recipe);
                                if (value instanceof Ingredient ingredient && !ingredient.isEmpty()) {
                                        ingredients.add(ingredient);
                                }
                        }
                } catch (Throwable error) {
                        AutoEMC.LOGGER.warn("AutoEMC: could not read a Smithing Table recipe's base/addition ingredients.", error);
                        AutoEMCFileLogger.error("Could not read Smithing Table base/addition ingredients.", error);
                        return null;
                }

                // Exactly three inputs are required. The order does not affect pricing, since
                // recipe costs only add up the slots.
                if (ingredients.size() != 3) {
                        if (ingredients.size() < 3) {
                                AutoEMC.LOGGER.warn("AutoEMC: skipped a Smithing Table recipe because template, base, and addition inputs were not available.");
                                AutoEMCFileLogger.warn("Skipped a Smithing Table recipe: fewer than three usable inputs were found.");
                        } else {
                                AutoEMC.LOGGER.warn("AutoEMC: skipped a Smithing Table recipe because more than three ingredient fields were found.");
                                AutoEMCFileLogger.warn("Skipped a Smithing Table recipe: more than three Ingredient fields were found.");
                        }
                        return null;
                }

                return ingredients;
        }

        /**
         * Example output: "[mod:a OR mod:b] + [mod:c]", one bracket per slot with its accepted
         * ids.
         */
        private static String describeIngredients(List<IngredientData> ingredients) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < ingredients.size(); i++) {
                        if (i > 0) {
                                builder.append(" + ");
                        }
                        builder.append('[');
                        List<String> options = ingredients.get(i).options;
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
     * Keeps each registered item id once, in first-seen order. An ingredient that yields no ids
     * returns null, which makes toRecipeData drop the recipe.
     */
    private static IngredientData toIngredientData(Ingredient ingredient) {
        List<String> options = new ArrayList<>();

        for (ItemStack stack : ingredient.getItems()) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                continue;
            }

            String option = id.toString();
            if (!options.contains(option)) {
                options.add(option);
            }
        }

        if (options.isEmpty()) {
            return null;
        }

        IngredientData data = new IngredientData();
        data.options = options;
        return data;
    }

    /**
     * An output inherits the highest tier of its own id and of every option in every slot, not
     * only the option later chosen for pricing. Example: a slot accepting an item that matches an
     * OP keyword makes the output OP. Across several recipes for the same output, the highest tier
     * wins.
     */
    private static Map<String, Integer> findInheritedTiers(List<RecipeData> recipes, TierRules tiers) {
        Map<String, Integer> inherited = new HashMap<>();

        for (RecipeData recipe : recipes) {
            int tier = tiers.getTier(recipe.output);

            for (IngredientData ingredient : recipe.ingredients) {
                for (String option : ingredient.options) {
                    tier = Math.max(tier, tiers.getTier(option));
                }
            }

            // Untiered recipes add no entry, so the map holds only outputs that inherit tier 1 or
            // higher.
            if (tier <= 0) {
                continue;
            }

            String key = recipe.output.toLowerCase(Locale.ROOT);
            Integer previous = inherited.get(key);
            if (previous == null || tier > previous) {
                inherited.put(key, tier);
            }
        }

        return inherited;
    }

    private static List<ItemStack> collectStacks(Item item, boolean includeNbtVariants) {
        List<ItemStack> stacks = new ArrayList<>();

        // Only the default stack is collected; NBT variants are not enumerated.
        if (includeNbtVariants) {
            AutoEMC.LOGGER.debug("AutoEMC: NBT variant collection uses the default stack for {} on Minecraft 1.20.1.", itemId(item));
        }

        // The empty check keeps the returned list free of empty stacks.
        ItemStack stack = new ItemStack(item);
        if (!stack.isEmpty()) {
            stacks.add(stack);
        }

        return stacks;
    }

    /**
     * Used for log text only; unregistered items fall back to their class name.
     */
    private static String itemId(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? item.getClass().getName() : id.toString();
    }

    /**
     * Checks rules in a fixed order and returns at the first that applies: configured baseline,
     * NBT material, tier hash range, protected cheap pattern, tag material and form, and finally a
     * rarity, stack-size and durability formula.
     */
    private static long fallbackValue(ItemStack stack, int tier, TierRules tiers,
                                                                        BaselineRules baselineRules, TagFallbackRules tagFallbackRules) {
        AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;


                Long baselineValue = baselineRules.valueFor(stack);
                if (baselineValue != null && baselineValue > 0L) {
                        return Math.max(cfg.minimumEmc.get(), baselineValue);
                }

                NbtMaterialResolution nbtMaterial = NbtMaterialResolverRegistry.resolve(stack, cfg);
                Long nbtValue = NbtMaterialEmcCalculator.valueFor(nbtMaterial, cfg);
                if (nbtValue != null && nbtValue > 0L) {
                        return Math.max(cfg.minimumEmc.get(), nbtValue);
                }

        // A tiered item skips the protected, tag and formula rules, and the minimumEmc floor is
        // not applied to its hashed value.
        if (tier > 0) {
            return deterministicTierValue(stack, tier, tiers);
        }

                // A protected match ends the search with 1 or 0, so its tags or rarity cannot give
                // it a higher value.
                if (isProtectedCheapFallback(stack, cfg)) {
                        return cfg.giveCreativeNoRecipeItemsOneEmc.get() ? 1L : 0L;
                }

                Long tagValue = tagFallbackRules.valueFor(stack);
                if (tagValue != null && tagValue > 0L) {
                        return Math.max(cfg.minimumEmc.get(), tagValue);
                }

        long base = cfg.commonBase.get();

        // Rarity picks the base; any rarity other than uncommon, rare or epic keeps commonBase.
        Rarity rarity = stack.getRarity();
        if (rarity == Rarity.UNCOMMON) {
            base = cfg.uncommonBase.get();
        } else if (rarity == Rarity.RARE) {
            base = cfg.rareBase.get();
        } else if (rarity == Rarity.EPIC) {
            base = cfg.epicBase.get();
        }

        double multiplier = 1.0D;
        int maxStack = stack.getMaxStackSize();

        // Unstackable items take priority over the low-stack rule. An item whose stack limit is at
        // least lowStackThreshold keeps multiplier 1.
        if (maxStack <= 1) {
            multiplier = cfg.unstackableMultiplier.get();
        } else if (maxStack < cfg.lowStackThreshold.get()) {
            multiplier = cfg.lowStackMultiplier.get();
        }

        double durabilityBonus = stack.getMaxDamage() > 0
                ? stack.getMaxDamage() * cfg.durabilityPerPoint.get()
                : 0.0D;

        // Example with commonBase 32, unstackableMultiplier 2.0 and durabilityPerPoint 0.1: a
        // common unstackable tool with 250 max damage gets round(32 × 2 + 25) = 89, or minimumEmc
        // if that is higher.
        return Math.max(cfg.minimumEmc.get(), Math.round(base * multiplier + durabilityBonus));
    }


        /**
         * Matches any configured pattern as a substring of the lowercase id, with the custom-data
         * suffix removed. Example: the pattern "creative" matches "mod:creative_tank". Blank and
         * null patterns are ignored.
         */
        private static boolean isProtectedCheapFallback(ItemStack stack, AutoEMCConfig.Common cfg) {
                String itemId = stackToNss(stack).toLowerCase(Locale.ROOT);
                int nbtIndex = itemId.indexOf('{');
                if (nbtIndex >= 0) {
                        itemId = itemId.substring(0, nbtIndex);
                }

                for (String pattern : cfg.protectedCheapFallbackPatterns.get()) {
                        if (pattern == null) {
                                continue;
                        }
                        String normalized = pattern.trim().toLowerCase(Locale.ROOT);
                        if (!normalized.isEmpty() && itemId.contains(normalized)) {
                                return true;
                        }
                }
                return false;
        }

    // Picks a stable value inside the tier's range from an FNV-1a hash of the item id.
    private static long deterministicTierValue(ItemStack stack, int tier, TierRules tiers) {
        // The result falls in the range from min up to but not including max. When max is not
        // above min, the minimum is returned. The same stack id always hashes to the same value,
        // so repeated scans give the same fallback.
        long min = tiers.minimum(tier);
        long max = tiers.maximum(tier);

        if (max <= min) {
            return min;
        }

        // The hash covers the full stack id, including any custom-data suffix, so variants of one
        // item can land on different values.
        String id = stackToNss(stack);
        long hash = 0xcbf29ce484222325L;

        for (int i = 0; i < id.length(); i++) {
            hash ^= id.charAt(i);
            hash *= 0x100000001b3L;
        }

        // Masking the sign bit makes the modulo non-negative, keeping the result at or above min.
        long positive = hash & Long.MAX_VALUE;
        return min + (positive % (max - min));
    }

    /**
     * Builds an entry id: the item id plus the stack's custom data in text form. Unregistered
     * items map to "minecraft:air", and custom data that is empty, or holds only a zero Damage,
     * adds no suffix. Example: a stack whose custom data is just {Damage:0} gives the plain item
     * id.
     */
    private static String stackToNss(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = customData == null ? null : customData.copyTag();

        if (id == null) {
            return "minecraft:air";
        }

        if (tag != null && !tag.isEmpty()) {
            CompoundTag normalized = tag.copy();

            // Vanilla tool damage is durability state, not a unique item family.
            if (normalized.contains("Damage", Tag.TAG_ANY_NUMERIC)
                    && normalized.getInt("Damage") == 0) {
                normalized.remove("Damage");
            }

            if (normalized.isEmpty()) {
                return id.toString();
            }

            return id.toString() + normalized.toString();
        }

        return id.toString();
    }

    /**
     * Fills the sorted id set and returns the matching items in registry order, leaving out air
     * and items without a key.
     */
    private static List<Item> collectItems(TreeSet<String> itemIds) {
        List<Item> items = new ArrayList<>();

        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }

            itemIds.add(id.toString());
            items.add(item);
        }

        return items;
    }

    /**
     * A hex form of the string hash of the sorted ids, one per line; it serves only to explain why
     * a scan is starting.
     */
    private static String hashItemIds(TreeSet<String> itemIds) {
        StringBuilder builder = new StringBuilder();
        for (String id : itemIds) {
            builder.append(id).append('\n');
        }
        return Integer.toHexString(builder.toString().hashCode());
    }

    /**
     * Any change to the item ids, the solver version or the settings written here changes the
     * signature and prevents a skip. Settings not written here, such as chat options or items per
     * tick, never force a rescan.
     */
    private static String buildSignature(TreeSet<String> itemIds) {
        StringBuilder builder = new StringBuilder();
        builder.append("solver=").append(SOLVER_VERSION).append('\n');

        for (String id : itemIds) {
            builder.append(id).append('\n');
        }

        AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;

        appendSignatureList(builder, "strongNamespaces", cfg.strongNamespaces.get());
        appendSignatureList(builder, "strongItems", cfg.strongItems.get());
        appendSignatureList(builder, "strongKeywords", cfg.strongKeywords.get());
        appendSignatureList(builder, "veryStrongNamespaces", cfg.veryStrongNamespaces.get());
        appendSignatureList(builder, "veryStrongItems", cfg.veryStrongItems.get());
        appendSignatureList(builder, "veryStrongKeywords", cfg.veryStrongKeywords.get());
        appendSignatureList(builder, "opNamespaces", cfg.opNamespaces.get());
        appendSignatureList(builder, "opItems", cfg.opItems.get());
        appendSignatureList(builder, "opKeywords", cfg.opKeywords.get());
                appendSignatureList(builder, "projectEIntegrationBaselines", cfg.projectEIntegrationBaselines.get());
                appendSignatureList(builder, "tagFallbackMaterials", cfg.tagFallbackMaterials.get());
                appendSignatureList(builder, "tagFallbackForms", cfg.tagFallbackForms.get());
                appendSignatureList(builder, "tagFallbackNamespaces", cfg.tagFallbackNamespaces.get());
                appendSignatureList(builder, "oreVariantMultipliers", cfg.oreVariantMultipliers.get());
                appendSignatureList(builder, "protectedCheapFallbackPatterns", cfg.protectedCheapFallbackPatterns.get());

        builder.append("strongMin=").append(cfg.strongMinimumEmc.get()).append('\n');
        builder.append("strongMax=").append(cfg.strongMaximumFallbackEmc.get()).append('\n');
        builder.append("veryStrongMin=").append(cfg.veryStrongMinimumEmc.get()).append('\n');
        builder.append("veryStrongMax=").append(cfg.veryStrongMaximumFallbackEmc.get()).append('\n');
        builder.append("opMin=").append(cfg.opMinimumEmc.get()).append('\n');
        builder.append("opMax=").append(cfg.opMaximumFallbackEmc.get()).append('\n');
        builder.append("solveRecipes=").append(cfg.solveRecipes.get()).append('\n');
        builder.append("maxRecipePasses=").append(cfg.maxRecipePasses.get()).append('\n');
        builder.append("seedSources=").append(cfg.seedFallbackMaterialsForRecipes.get()).append('\n');
                builder.append("postFallbackRecipeUpgrade=").append(cfg.postFallbackRecipeUpgrade.get()).append('\n');
        builder.append("useFallback=").append(cfg.useFallbackForUnsolvable.get()).append('\n');
                builder.append("useProjectEIntegrationBaselines=").append(cfg.useProjectEIntegrationBaselines.get()).append('\n');
                builder.append("useForgeTagFallback=").append(cfg.useForgeTagFallback.get()).append('\n');
                builder.append("giveCreativeNoRecipeItemsOneEmc=").append(cfg.giveCreativeNoRecipeItemsOneEmc.get()).append('\n');
        builder.append("minimumUsableRecipes=").append(cfg.minimumUsableRecipesBeforeFallback.get()).append('\n');
        builder.append("commonBase=").append(cfg.commonBase.get()).append('\n');
        builder.append("uncommonBase=").append(cfg.uncommonBase.get()).append('\n');
        builder.append("rareBase=").append(cfg.rareBase.get()).append('\n');
        builder.append("epicBase=").append(cfg.epicBase.get()).append('\n');
        builder.append("unstackable=").append(cfg.unstackableMultiplier.get()).append('\n');
        builder.append("lowStack=").append(cfg.lowStackMultiplier.get()).append('\n');
        builder.append("lowThreshold=").append(cfg.lowStackThreshold.get()).append('\n');
        builder.append("durability=").append(cfg.durabilityPerPoint.get()).append('\n');
        builder.append("minimumEmc=").append(cfg.minimumEmc.get()).append('\n');

        return Integer.toHexString(builder.toString().hashCode());
    }

    /**
     * Entries are trimmed and lowercased and nulls are dropped, so case-only edits do not change
     * the signature; reordering entries does.
     */
    private static void appendSignatureList(StringBuilder builder, String name, List<? extends String> values) {
        builder.append(name).append('=');
        for (String value : values) {
            if (value != null) {
                builder.append(value.trim().toLowerCase(Locale.ROOT)).append(',');
            }
        }
        builder.append('\n');
    }

        /**
         * Keys are normalized on load, so stored ids with a zero-damage suffix match the plain ids
         * used during the scan.
         */
        private static Map<String, Long> readAutoGeneratedValues() {
                Map<String, Long> result = new HashMap<>();
                for (Map.Entry<String, Long> entry : CustomEmcFileWriter.readGeneratedValues().entrySet()) {
                        result.put(normalizeGeneratedId(entry.getKey()), entry.getValue());
                }
                return result;
        }

        /**
         * Null ids are never treated as owned.
         */
        private static boolean isAutoGeneratedId(String itemId, Map<String, Long> autoGeneratedValues) {
                return itemId != null && autoGeneratedValues.containsKey(normalizeGeneratedId(itemId));
        }

        private static Long autoGeneratedValue(String itemId, Map<String, Long> autoGeneratedValues) {
                return itemId == null ? null : autoGeneratedValues.get(normalizeGeneratedId(itemId));
        }

        /**
         * Strips a trailing "{Damage:0}" so that "mod:tool{Damage:0}" and "mod:tool" map to the
         * same key.
         */
        private static String normalizeGeneratedId(String itemId) {
                if (itemId != null && itemId.endsWith("{Damage:0}")) {
                        return itemId.substring(0, itemId.length() - "{Damage:0}".length());
                }
                return itemId;
        }

    /**
     * A state file that is missing, empty or unreadable yields a fresh state whose completed flag
     * is false, so the next scan is never skipped because of it.
     */
    private static SolveState readState() {
        if (!Files.exists(STATE_FILE)) {
            return new SolveState();
        }

        try (Reader reader = Files.newBufferedReader(STATE_FILE)) {
            SolveState state = GSON.fromJson(reader, SolveState.class);
            return state == null ? new SolveState() : state;
        } catch (RuntimeException | IOException error) {
            AutoEMC.LOGGER.warn("AutoEMC: unable to read recipe_solve_state.json.", error);
            return new SolveState();
        }
    }

    /**
     * Creates the config subfolder if needed. A write failure is only logged, so a later start
     * reads the old state or none.
     */
    private static void writeState(SolveState state) {
        try {
            Files.createDirectories(STATE_FILE.getParent());

            try (Writer writer = Files.newBufferedWriter(STATE_FILE)) {
                GSON.toJson(state, writer);
            }
        } catch (IOException error) {
            AutoEMC.LOGGER.warn("AutoEMC: unable to write recipe_solve_state.json.", error);
        }
    }

    /**
     * One slot entry per consumed input, so repeated items appear as repeated entries. outputCount
     * is at least 1 for every recipe built here.
     */
    private static final class RecipeData {
        private String output;
        private int outputCount;
                private boolean smithing;
        private List<IngredientData> ingredients = new ArrayList<>();
    }

    /**
     * Interchangeable item ids accepted by one slot; recipe pricing picks one of them by value.
     */
    private static final class IngredientData {
        private List<String> options = new ArrayList<>();
    }

    /**
     * Serialized with Gson, so field names are the JSON keys. The defaults apply to a fresh state,
     * and empty strings never match a real signature.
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
     * Calls ProjectE only through reflection and class names, so this class has no compile-time
     * link to it. Resolved methods and classes are cached in static fields.
     */
    private static final class ProjectECompat {
        private static final Map<Class<?>, Method> GET_VALUE_METHODS = new HashMap<>();
        private static Class<?> itemInfoClass;
        private static Method itemInfoFromStackMethod;

        /**
         * Returns the first provider that ServiceLoader finds for the proxy interface. It returns
         * null when the interface class is absent or no provider is registered. It is called again
         * for each scan start and each readiness probe.
         */
        private static Object getEMCProxy() {
            try {
                Class<?> proxyType = Class.forName("moze_intel.projecte.api.proxy.IEMCProxy");
                ServiceLoader<?> loader = ServiceLoader.load(proxyType);

                for (Object proxy : loader) {
                    return proxy;
                }

                AutoEMC.LOGGER.warn("AutoEMC: ProjectE IEMCProxy service was not available.");
            } catch (Throwable error) {
                AutoEMC.LOGGER.warn("AutoEMC: ProjectE API was not available.", error);
            }

            return null;
        }

        /**
         * Wraps the stack as an ItemInfo and calls the proxy's getValue reflectively. Non-numeric
         * results and any failure return 0, so the callers cannot tell a failure apart from "no
         * value".
         */
        private static long getValue(Object proxy, ItemStack stack) {
            if (proxy == null || stack == null || stack.isEmpty()) {
                return 0L;
            }

            try {
                Method method = cachedMethod(GET_VALUE_METHODS, proxy.getClass(), "getValue");
                Object value = method.invoke(proxy, itemInfo(stack));
                return value instanceof Number number ? number.longValue() : 0L;
            } catch (Throwable error) {
                AutoEMC.LOGGER.debug("AutoEMC: ProjectE getValue failed for {} after {}.", stackToNss(stack), error.getClass().getSimpleName());
                return 0L;
            }
        }

        private static boolean hasValue(Object proxy, ItemStack stack) {
            return getValue(proxy, stack) > 0L;
        }

        // ProjectE counts as ready once at least half of these common items have EMC.
        private static boolean isMappingReady(Object proxy) {
            Item[] anchors = {
                    Items.COBBLESTONE,
                    Items.COAL,
                    Items.IRON_INGOT,
                    Items.GOLD_INGOT,
                    Items.DIAMOND,
                    Items.REDSTONE,
                    Items.ENDER_PEARL,
                    Items.OBSIDIAN
            };

            int known = 0;
            for (Item anchor : anchors) {
                if (hasValue(proxy, new ItemStack(anchor))) {
                    known++;
                }
            }

            // Example: COBBLESTONE, COAL, IRON_INGOT and DIAMOND reporting values is enough even
            // if the other four report 0.
            return known >= 4;
        }

        /**
         * The resolved method is cached per proxy class. A lookup that throws is not cached, so it
         * is retried on the next call.
         */
        private static Method cachedMethod(Map<Class<?>, Method> cache, Class<?> type, String name)
                throws ReflectiveOperationException {
            Method method = cache.get(type);
            if (method == null) {
                method = findMethod(type, name, itemInfoClass());
                cache.put(type, method);
            }

            return method;
        }

        /**
         * fromStack is a static factory, so it is invoked with a null receiver. The resolved
         * method is kept for later calls.
         */
        private static Object itemInfo(ItemStack stack) throws ReflectiveOperationException {
            Method method = itemInfoFromStackMethod;
            if (method == null) {
                method = itemInfoClass().getMethod("fromStack", ItemStack.class);
                method.setAccessible(true);
                itemInfoFromStackMethod = method;
            }

            return method.invoke(null, stack);
        }

        private static Class<?> itemInfoClass() throws ClassNotFoundException {
            Class<?> type = itemInfoClass;
            if (type == null) {
                type = Class.forName("moze_intel.projecte.api.ItemInfo");
                itemInfoClass = type;
            }

            return type;
        }

        /**
         * Tries the type, then its direct interfaces, then the same on each superclass. It returns
         * the first public match and throws NoSuchMethodException when nothing matches.
         */
        private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes)
                throws NoSuchMethodException {
            Class<?> current = type;

            while (current != null) {
                try {
                    Method method = current.getMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                }

                for (Class<?> iface : current.getInterfaces()) {
                    try {
                        Method method = iface.getMethod(name, parameterTypes);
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
         * Configured EMC values for specific items or tags. An exact item id match wins over tags;
         * among matching tags the highest value is used. valueFor returns null when disabled or
         * nothing matches.
         */
        private static final class BaselineRules {
                private final boolean enabled;
                private final Map<String, Long> itemValues;
                private final Map<ResourceLocation, Long> tagValues;

                private BaselineRules() {
                        AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;
                        this.enabled = cfg.useProjectEIntegrationBaselines.get();
                        this.itemValues = new HashMap<>();
                        this.tagValues = new HashMap<>();
                        parseAssignments(cfg.projectEIntegrationBaselines.get());
                }

                private static BaselineRules fromConfig() {
                        return new BaselineRules();
                }

                private Long valueFor(ItemStack stack) {
                        if (!enabled || stack == null || stack.isEmpty()) {
                                return null;
                        }

                        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                        if (id != null) {
                                Long exact = itemValues.get(id.toString().toLowerCase(Locale.ROOT));
                                if (exact != null) {
                                        return exact;
                                }
                        }

                        Long best = null;
                        for (TagKey<Item> tagKey : stack.getTags().toList()) {
                                Long value = tagValues.get(tagKey.location());
                                if (value != null && (best == null || value > best)) {
                                        best = value;
                                }
                        }
                        return best;
                }

                /**
                 * Parses "target=value" entries. A leading "#" marks a tag, and a forge-namespace
                 * tag is moved to the c namespace. Example: "#forge:ingots/copper=128" stores 128
                 * for tag c:ingots/copper. Entries where '=' is first, last or missing are
                 * skipped, and non-numeric values are logged and skipped.
                 */
                private void parseAssignments(List<? extends String> entries) {
                        for (String entry : entries) {
                                int separator = entry == null ? -1 : entry.indexOf('=');
                                if (separator <= 0 || separator >= entry.length() - 1) {
                                        continue;
                                }

                                String target = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                                long value;
                                try {
                                        value = Long.parseLong(entry.substring(separator + 1).trim());
                                } catch (NumberFormatException ignored) {
                                        AutoEMC.LOGGER.warn("AutoEMC: ignored invalid ProjectE Integration baseline '{}'.", entry);
                                        continue;
                                }

                                if (target.startsWith("#")) {
                                        ResourceLocation tag = commonTagLocation(target.substring(1));
                                        if (tag != null) {
                                                tagValues.put(tag, value);
                                        }
                                } else {
                                        itemValues.put(target, value);
                                }
                        }
                }
        }

        /**
         * Prices items from material tags: the value of the material times the multiplier of the
         * form, with an extra factor for ore variants. Only tags in accepted namespaces are
         * considered.
         */
        private static final class TagFallbackRules {
                private final boolean enabled;
                private final Map<String, Long> materialValues;
                private final Map<String, Double> formMultipliers;
                private final Set<String> acceptedNamespaces;
                private final Map<String, Double> oreVariantMultipliers;

                private TagFallbackRules() {
                        AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;
                        this.enabled = cfg.useForgeTagFallback.get();
                        this.materialValues = parseLongMap(cfg.tagFallbackMaterials.get());
                        this.formMultipliers = parseDoubleMap(cfg.tagFallbackForms.get());
                        this.acceptedNamespaces = parseStringSet(cfg.tagFallbackNamespaces.get());
                        // "forge" in the accepted set is replaced by "c". Because an empty list
                        // falls back to "forge", an empty setting ends up accepting only c tags.
                        if (acceptedNamespaces.remove("forge")) {
                                acceptedNamespaces.add("c");
                        }
                        this.oreVariantMultipliers = parseDoubleMap(cfg.oreVariantMultipliers.get());
                }

                private static TagFallbackRules fromConfig() {
                        return new TagFallbackRules();
                }

                /**
                 * Uses the highest value among all of the stack's tags. The lowercase id without
                 * custom data is passed along for ore variant matching.
                 */
                private Long valueFor(ItemStack stack) {
                        if (!enabled || stack == null || stack.isEmpty()) {
                                return null;
                        }

                        String itemId = stackToNss(stack).toLowerCase(Locale.ROOT);
                        int nbtIndex = itemId.indexOf('{');
                        if (nbtIndex >= 0) {
                                itemId = itemId.substring(0, nbtIndex);
                        }

                        Long best = null;
                        for (TagKey<Item> tagKey : stack.getTags().toList()) {
                                Long value = valueForTag(tagKey.location(), itemId);
                                if (value != null && (best == null || value > best)) {
                                        best = value;
                                }
                        }
                        return best;
                }

                // Tags shaped like "<form>/<material>" are priced as material value times form multiplier.
                private Long valueForTag(ResourceLocation tag, String itemId) {
                        // Example: tag c:ingots/iron with form "ingots" at 1.0 and material "iron"
                        // at 256 gives 256. Tag c:raw_materials/raw_iron looks up material "iron",
                        // since the raw_ prefix is removed. Only the first slash splits the path,
                        // so "ores/iron/deep" looks up material "iron/deep".
                        if (tag == null || !acceptedNamespaces.contains(tag.getNamespace().toLowerCase(Locale.ROOT))) {
                                return null;
                        }

                        String path = tag.getPath().toLowerCase(Locale.ROOT);
                        int slash = path.indexOf('/');
                        if (slash <= 0 || slash >= path.length() - 1) {
                                return null;
                        }

                        String form = path.substring(0, slash);
                        String material = normalizeMaterialName(path.substring(slash + 1));
                        Double multiplier = formMultipliers.get(form);
                        Long base = materialValues.get(material);
                        if (multiplier == null || base == null) {
                                return null;
                        }

                        double value = base * multiplier;
                        // Only the ores and raw_ores forms get the variant factor. Example: iron
                        // at 256, form ores at 2.0 and a matching "deepslate" fragment at 1.5
                        // gives 768.
                        if ("ores".equals(form) || "raw_ores".equals(form)) {
                                value *= oreVariantMultiplier(itemId);
                        }
                        // The result is rounded and is at least 1, so a tiny multiplier still
                        // yields a positive value.
                        return Math.max(1L, Math.round(value));
                }

                /**
                 * Returns the largest multiplier whose fragment occurs in the id. It starts at
                 * 1.0, so entries below 1 never apply and an unmatched id keeps 1.0.
                 */
                private double oreVariantMultiplier(String itemId) {
                        double multiplier = 1.0D;
                        for (Map.Entry<String, Double> entry : oreVariantMultipliers.entrySet()) {
                                String fragment = entry.getKey();
                                Double value = entry.getValue();
                                if (fragment == null || value == null) {
                                        continue;
                                }
                                if (itemId.contains(fragment) && value > multiplier) {
                                        multiplier = value;
                                }
                        }
                        return multiplier;
                }

                /**
                 * Lowercases, trims and drops a leading "raw_", so raw and refined tags share one
                 * material entry.
                 */
                private static String normalizeMaterialName(String raw) {
                        String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
                        if (value.startsWith("raw_")) {
                                value = value.substring("raw_".length());
                        }
                        return value;
                }

                /**
                 * Keys are trimmed and lowercased. Malformed entries are skipped, and for
                 * duplicate keys the last entry wins.
                 */
                private static Map<String, Long> parseLongMap(List<? extends String> entries) {
                        Map<String, Long> result = new HashMap<>();
                        for (String entry : entries) {
                                int separator = entry == null ? -1 : entry.indexOf('=');
                                if (separator <= 0 || separator >= entry.length() - 1) {
                                        continue;
                                }
                                String key = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                                try {
                                        result.put(key, Long.parseLong(entry.substring(separator + 1).trim()));
                                } catch (NumberFormatException ignored) {
                                        AutoEMC.LOGGER.warn("AutoEMC: ignored invalid tag fallback material entry '{}'.", entry);
                                }
                        }
                        return result;
                }

                /**
                 * Same rules as parseLongMap, with decimal values; it is used for both form and
                 * ore-variant multipliers.
                 */
                private static Map<String, Double> parseDoubleMap(List<? extends String> entries) {
                        Map<String, Double> result = new HashMap<>();
                        for (String entry : entries) {
                                int separator = entry == null ? -1 : entry.indexOf('=');
                                if (separator <= 0 || separator >= entry.length() - 1) {
                                        continue;
                                }
                                String key = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                                try {
                                        result.put(key, Double.parseDouble(entry.substring(separator + 1).trim()));
                                } catch (NumberFormatException ignored) {
                                        AutoEMC.LOGGER.warn("AutoEMC: ignored invalid tag fallback form entry '{}'.", entry);
                                }
                        }
                        return result;
                }

                /**
                 * Returns trimmed, lowercase, non-blank entries; with none left it returns
                 * {"forge"}, which the constructor then maps to "c".
                 */
                private static Set<String> parseStringSet(List<? extends String> entries) {
                        Set<String> result = new HashSet<>();
                        for (String entry : entries) {
                                if (entry == null) {
                                        continue;
                                }
                                String value = entry.trim().toLowerCase(Locale.ROOT);
                                if (!value.isEmpty()) {
                                        result.add(value);
                                }
                        }
                        if (result.isEmpty()) {
                                result.add("forge");
                        }
                        return result;
                }
        }

        /**
         * Parses a tag id and moves the forge namespace to c; an id that does not parse gives
         * null.
         */
        private static ResourceLocation commonTagLocation(String id) {
                ResourceLocation location = ResourceLocation.tryParse(id);
                if (location != null && "forge".equals(location.getNamespace())) {
                        return ResourceLocation.fromNamespaceAndPath("c", location.getPath());
                }
                return location;
        }

    /**
     * Three escalating tiers matched by namespace, exact item id or path keyword. They are checked
     * from weakest to strongest, so the strongest match wins. Example: an item in a strong
     * namespace whose path also contains an OP keyword is OP.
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
            AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;

            this.strongNamespaces = normalizeSet(cfg.strongNamespaces.get());
            this.strongItems = normalizeSet(cfg.strongItems.get());
            this.strongKeywords = normalizeList(cfg.strongKeywords.get());

            this.veryStrongNamespaces = normalizeSet(cfg.veryStrongNamespaces.get());
            this.veryStrongItems = normalizeSet(cfg.veryStrongItems.get());
            this.veryStrongKeywords = normalizeList(cfg.veryStrongKeywords.get());

            this.opNamespaces = normalizeSet(cfg.opNamespaces.get());
            this.opItems = normalizeSet(cfg.opItems.get());
            this.opKeywords = normalizeList(cfg.opKeywords.get());
        }

        private static TierRules fromConfig() {
            return new TierRules();
        }

        /**
         * Removes any custom-data suffix before matching. An id without a colon has an empty
         * namespace, and the whole id is used as its path.
         */
        private int getTier(String rawId) {
            if (rawId == null) {
                return NONE;
            }

            String itemId = rawId.toLowerCase(Locale.ROOT);
            int nbtIndex = itemId.indexOf('{');
            if (nbtIndex >= 0) {
                itemId = itemId.substring(0, nbtIndex);
            }

            int colon = itemId.indexOf(':');
            String namespace = colon >= 0 ? itemId.substring(0, colon) : "";
            String path = colon >= 0 ? itemId.substring(colon + 1) : itemId;

            int tier = NONE;

            if (matches(namespace, itemId, path, strongNamespaces, strongItems, strongKeywords)) {
                tier = STRONG;
            }

            if (matches(namespace, itemId, path, veryStrongNamespaces, veryStrongItems, veryStrongKeywords)) {
                tier = VERY_STRONG;
            }

            if (matches(namespace, itemId, path, opNamespaces, opItems, opKeywords)) {
                tier = OP;
            }

            return tier;
        }

        /**
         * Floor used for solved recipe values and the low end of the hashed fallback range; NONE
         * gives 0.
         */
        private long minimum(int tier) {
            AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;

            if (tier == STRONG) {
                return cfg.strongMinimumEmc.get();
            }

            if (tier == VERY_STRONG) {
                return cfg.veryStrongMinimumEmc.get();
            }

            if (tier == OP) {
                return cfg.opMinimumEmc.get();
            }

            return 0L;
        }

        /**
         * Upper end of the hashed fallback range, which is never reached. NONE gives 0, but
         * untiered items never use this range.
         */
        private long maximum(int tier) {
            AutoEMCConfig.Common cfg = AutoEMCConfig.COMMON;

            if (tier == STRONG) {
                return cfg.strongMaximumFallbackEmc.get();
            }

            if (tier == VERY_STRONG) {
                return cfg.veryStrongMaximumFallbackEmc.get();
            }

            if (tier == OP) {
                return cfg.opMaximumFallbackEmc.get();
            }

            return 0L;
        }

        /**
         * Namespaces and items must match exactly; keywords match as substrings of the path only.
         * Empty keywords are ignored.
         */
        private boolean matches(String namespace, String itemId, String path,
                                Set<String> namespaces, Set<String> items, List<String> keywords) {
            if (namespaces.contains(namespace) || items.contains(itemId)) {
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
         * Trimmed, lowercased and non-blank, so config case and spacing do not affect matching.
         */
        private static Set<String> normalizeSet(List<? extends String> source) {
            Set<String> result = new HashSet<>();
            for (String value : source) {
                if (value == null) {
                    continue;
                }

                String normalized = value.trim().toLowerCase(Locale.ROOT);
                if (!normalized.isEmpty()) {
                    result.add(normalized);
                }
            }
            return result;
        }

        /**
         * Like normalizeSet, but keeps first-seen order and drops duplicates, since keyword lists
         * are checked one by one.
         */
        private static List<String> normalizeList(List<? extends String> source) {
            List<String> result = new ArrayList<>();
            for (String value : source) {
                if (value == null) {
                    continue;
                }

                String normalized = value.trim().toLowerCase(Locale.ROOT);
                if (!normalized.isEmpty() && !result.contains(normalized)) {
                    result.add(normalized);
                }
            }
            return result;
        }
    }
}
