/*
 * End-to-end tests of AutoEMC. Each case calls TestServer.run with a temporary game directory and
 * a pack JSON, then checks the console output, the TOML config, the files under config/autoemc and
 * ProjectE's custom_emc.json. Running twice on one directory tests what carries over between
 * starts: the skip state, ownership records, previous-file snapshots and the rotated debug log.
 * The extra strings passed to TestServer.run name console commands for that run, such as a forced
 * rescan or reload. One case instead builds the mod and a Brigadier dispatcher in this JVM to
 * check the permission level and the already-running guard.
 */
package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What AutoEMC does, each run through the stand-in server with AutoEMC loaded. */
class AutoEMCServerTest {
    /**
     * JUnit gives each test a new empty directory, so a case has no config, state or
     * custom_emc.json unless it writes them. Subdirectories such as guarded, without and off act
     * as further independent game directories.
     */
    @TempDir
    Path game;

    @Test
    void startWritesEverySettingAndBeginsTheDebugLog() throws Exception {
        TestServer.run(game, TestServer.examplePack());
        String toml = TestServer.read(game, "config/autoemc-common.toml");
        // The pack supplies no config, so these defaults show the file was generated with every
        // setting.
        assertTrue(toml.contains("itemsPerTick = 500"), toml);
        assertTrue(toml.contains("ownershipSmallDifferenceRatio = 1.15"), toml);
        assertTrue(toml.contains("liveNbtResolverSeedValue = 1"), toml);
        assertTrue(TestServer.read(game, "config/autoemc/autoemc-debug.log").contains("AutoEMC dedicated debug log"));

        // The second start on the same directory renames the first run's debug log to the
        // previous.log name before starting a new log.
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
        // The pack already gives iron ingots 256, so no entry is written for them; only unpriced
        // items are filled.
        assertFalse(emc.containsKey("minecraft:iron_ingot"));
        // The ownership record keeps the value AutoEMC wrote: 3 × 256 + 8 = 776.
        assertTrue(TestServer.read(game, "config/autoemc/generated_entries.json").contains("\"minecraft:iron_pickaxe\": 776"));
        // This completed flag lets the next start with unchanged items skip the scan.
        assertTrue(TestServer.read(game, "config/autoemc/recipe_solve_state.json").contains("\"completed\": true"));
        assertTrue(TestServer.read(game, "config/autoemc/known_items.json").contains("modded:mystery_widget"));
        assertTrue(output.contains("[Steve] [AutoEMC] DONE ✓ Complete — wrote or updated"), output);
        assertTrue(TestServer.read(game, "config/autoemc/autoemc-debug.log").contains("Step 2/6 complete"));
    }

    @Test
    void nextStartWithTheSameItemsSkipsTheScan() throws Exception {
        TestServer.run(game, TestServer.examplePack());
        String output = TestServer.run(game, TestServer.examplePack());
        // The registry and settings match the saved state from the first run, so no scan starts.
        assertTrue(output.contains("[Steve] [AutoEMC] SKIP — Skipped: item registry and AutoEMC settings are unchanged"), output);
        assertFalse(output.contains("Starting a scan"), output);

        // A truncated state file reads as no completed scan.
        Files.writeString(game.resolve("config/autoemc/recipe_solve_state.json"), "{\"completed\": tr");
        output = TestServer.run(game, TestServer.examplePack());
        assertTrue(output.contains("Starting a scan (no completed scan state was found)"), output);

        // A scan whose fallback the recipe guard blocked (no recipes, minimum 50) is not complete.
        Path guarded = game.resolve("guarded");
        // The pack has one item and no recipes; zero usable recipes is below the default minimum
        // of 50, so fallback is held back.
        String pack = TestServer.pack("\"modded:thing\"", "", "");
        TestServer.run(guarded, pack);
        // The second start still scans, which shows the first run did not save a completed state.
        output = TestServer.run(guarded, pack);
        assertTrue(output.contains("Starting a scan (no completed scan state was found)"), output);
    }

    @Test
    void consoleRescanForcesAScan() throws Exception {
        TestServer.run(game, TestServer.examplePack());
        // The state is unchanged, but the console rescan starts a scan anyway.
        String output = TestServer.run(game, TestServer.examplePack(), "autoemc rescan");
        assertTrue(output.contains("[Steve] [AutoEMC] START ▶ Starting a scan (manual /autoemc rescan)"), output);
        // Nothing changed since the first run, so the forced scan finds no entries to add.
        assertTrue(output.contains("[Steve] [AutoEMC] DONE ✓ Complete — no new AutoEMC entries were needed."), output);
    }

    // Runs in this JVM, whose game directory is target/test-game: no server, so no chat, only the debug log.
    @Test
    void rescanNeedsLevelTwoAndSaysWhenAScanRuns() throws Exception {
        // Constructing the mod subscribes its handlers to NeoForge.EVENT_BUS. Posting
        // RegisterCommandsEvent then lets them add /autoemc to this dispatcher.
        new AutoEMC(new IEventBus(), new ModContainer("autoemc"));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // A level 1 source fails the command's permission requirement, so Brigadier rejects it
        // with a CommandSyntaxException.
        assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("autoemc rescan", new CommandSourceStack(null, "Steve", 1)));
        CommandSourceStack gamemaster = new CommandSourceStack(null, "Alex", 2);
        // The first call starts a scan. The second arrives while that scan is still running, so it
        // is refused and logged.
        dispatcher.execute("autoemc rescan", gamemaster);
        dispatcher.execute("autoemc rescan", gamemaster);
        // This is a relative path, read from the working directory of this JVM, where the in-JVM
        // run writes its config.
        assertTrue(Files.readString(Path.of("config/autoemc/autoemc-debug.log"))
                .contains("Skipped: an AutoEMC scan is already running."));
    }

    @Test
    void playerWhoLogsInReceivesTheLastStatus() throws Exception {
        // The status was announced before anyone was online; Steve receives it when he logs in.
        String output = TestServer.run(game, TestServer.examplePack());
        // The waiting notice was the last status announced before anyone logged in, so it is the
        // one replayed at login.
        assertTrue(output.contains("[Steve] [AutoEMC] INFO • Waiting for ProjectE to finish loading its EMC mappings."), output);
    }

    @Test
    void reloadAfterWriteLetsProjectEReportTheValues() throws Exception {
        // The config is written before the run, so the mod reads it when it starts.
        TestServer.config(game, "[general]\nreloadProjectEAfterWrite = true\n");
        String output = TestServer.run(game, TestServer.examplePack());
        assertTrue(output.contains("[Steve] [AutoEMC] RELOAD ↻ Running /reload."), output);
        // ProjectE reports the written value, which shows that /reload made it read the new
        // custom_emc.json.
        assertTrue(output.contains("[ProjectE] EMC minecraft:iron_pickaxe = 776"), output);
    }

    @Test
    void bundledMapperConversionsBecomeRecipeEdges() throws Exception {
        // Only the bundled conversion prices paper: three sugar cane (32 each) make three paper.
        TestServer.run(game, TestServer.examplePack());
        assertEquals(32, TestServer.customEmc(game).get("minecraft:paper"));

        Path without = game.resolve("without");
        TestServer.config(without, "[recipeSolving]\nuseBundledProjectEMappingConversions = false\n");
        TestServer.run(without, TestServer.examplePack());
        // Without the bundled conversion, paper has no recipe edge and falls back to the default
        // common base of 8.
        assertEquals(8, TestServer.customEmc(without).get("minecraft:paper"));
    }

    @Test
    void changedOwnedValuesAreReleasedOrKeptByTheArbiter() throws Exception {
        TestServer.run(game, TestServer.examplePack());
        Path customEmc = game.resolve("config/ProjectE/custom_emc.json");
        // The pickaxe goes up to 800, within the 1.15 ratio of 776. The axe drops to 10, far below
        // 776.
        Files.writeString(customEmc, Files.readString(customEmc)
                .replace("\"minecraft:iron_pickaxe\",\n      \"emc\": 776", "\"minecraft:iron_pickaxe\",\n      \"emc\": 800")
                .replace("\"minecraft:iron_axe\",\n      \"emc\": 776", "\"minecraft:iron_axe\",\n      \"emc\": 10"));

        // The reload makes ProjectE load the edited values as live ones. The rescan then asks the
        // arbiter about each owned item.
        TestServer.run(game, TestServer.examplePack(), "reload", "autoemc rescan");
        String log = TestServer.read(game, "config/autoemc/autoemc-debug.log");
        assertTrue(log.contains("OWNERSHIP-RELEASED item=minecraft:iron_pickaxe ours=776 live=800"), log);
        assertTrue(log.contains("OWNERSHIP-DISPUTE item=minecraft:iron_axe ours=776 live=10"), log);
        Map<String, Long> emc = TestServer.customEmc(game);
        // The released pickaxe leaves custom_emc.json entirely, rather than staying at the edited
        // 800.
        assertFalse(emc.containsKey("minecraft:iron_pickaxe"));
        // For the disputed axe, AutoEMC's 776 is written back over the hand edit of 10.
        assertEquals(776, emc.get("minecraft:iron_axe"));
    }

    @Test
    void handWrittenEntriesStayAndOwnedOnesUpdate() throws Exception {
        Files.createDirectories(game.resolve("config/ProjectE"));
        // This entry exists before the first run and so is never in the ownership record; AutoEMC
        // treats it as hand-written.
        Files.writeString(game.resolve("config/ProjectE/custom_emc.json"),
                "{\"entries\": [{\"id\": \"modded:mystery_widget\", \"emc\": 5}]}");
        TestServer.run(game, TestServer.examplePack());
        assertEquals(5, TestServer.customEmc(game).get("modded:mystery_widget"));

        // Iron now costs 512: the owned pickaxe is repriced, the hand-written widget is not.
        TestServer.run(game, TestServer.examplePack().replace("\"minecraft:iron_ingot\": 256", "\"minecraft:iron_ingot\": 512"),
                "autoemc rescan");
        Map<String, Long> emc = TestServer.customEmc(game);
        assertEquals(5, emc.get("modded:mystery_widget"));
        // The owned pickaxe is repriced: 3 × 512 + 8 = 1544.
        assertEquals(3 * 512 + 2 * 4, emc.get("minecraft:iron_pickaxe"));
        // Before rewriting the ownership record, the old one is kept in the previous.json
        // snapshot.
        assertTrue(TestServer.read(game, "config/autoemc/generated_entries.previous.json").contains("\"minecraft:iron_pickaxe\": 776"));
        // The hand-written widget never enters the ownership record.
        assertFalse(TestServer.read(game, "config/autoemc/generated_entries.json").contains("mystery_widget"));
    }

    @Test
    void liveNbtMaterialsArePricedWhenProjectEAsks() throws Exception {
        // iron (256 in tagFallbackMaterials) times the avaritia_singularity multiplier (512)
        String output = TestServer.run(game, TestServer.examplePack());
        assertTrue(output.contains("[ProjectE] EMC avaritia:singularity{Id:\"iron\"} = 131072"), output);

        Path off = game.resolve("off");
        TestServer.config(off, "[nbt]\nuseLiveNbtMaterialResolution = false\n");
        output = TestServer.run(off, TestServer.examplePack());
        // With live resolution off, nothing answers ProjectE for the NBT stack, and it reports 0.
        assertTrue(output.contains("[ProjectE] EMC avaritia:singularity{Id:\"iron\"} = 0"), output);
    }

    @Test
    void mistakesTheCodeChecksEndInAMessage() throws Exception {
        Path disabled = game.resolve("disabled");
        TestServer.config(disabled, "[general]\nenabled = false\n");
        String output = TestServer.run(disabled, TestServer.examplePack());
        assertTrue(output.contains("[Steve] [AutoEMC] SKIP — Skipped: AutoEMC is disabled."), output);
        // When disabled, AutoEMC never creates custom_emc.json.
        assertFalse(Files.exists(disabled.resolve("config/ProjectE/custom_emc.json")));

        Path notReady = game.resolve("not-ready");
        // This pack leaves ProjectE's mappings not ready, so the scan gives up and writes no EMC
        // file.
        output = TestServer.run(notReady, "{\"players\": [\"Steve\"], \"items\": [\"modded:thing\"]}");
        assertTrue(output.contains("WARN AutoEMC - [AutoEMC] Skipped: ProjectE's EMC mappings never became ready. No EMC files were changed"), output);
        assertFalse(Files.exists(notReady.resolve("config/ProjectE/custom_emc.json")));

        Path badBaseline = game.resolve("bad-baseline");
        // The unparsable value is logged and ignored, while the valid entry for the same item is
        // still read.
        TestServer.config(badBaseline, "[normalFallback]\nprojectEIntegrationBaselines = [\"modded:thing=lots\", \"modded:thing=77\"]\n");
        output = TestServer.run(badBaseline, TestServer.pack("\"modded:thing\"", "", ""));
        assertTrue(output.contains("ignored invalid ProjectE Integration baseline 'modded:thing=lots'"), output);
    }
}
