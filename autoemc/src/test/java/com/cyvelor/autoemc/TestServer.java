package com.cyvelor.autoemc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server (net.minecraft.server.Main) with AutoEMC in its own JVM, in a game directory of
 * the test's own, as the README's start command does.
 */
final class TestServer {
    private TestServer() {
    }

    /** Writes config/autoemc-common.toml before the start; the server fills in every other setting. */
    static void config(Path game, String toml) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/autoemc-common.toml"), toml);
    }

    /** Runs the server with the pack and the console lines; returns what it printed. */
    static String run(Path game, String pack, String... consoleLines) throws Exception {
        return run(game, null, pack, consoleLines);
    }

    /** As {@link #run(Path, String, String...)}, with {@code firstOnClassPath} ahead of the mod's own files. */
    static String run(Path game, Path firstOnClassPath, String pack, String... consoleLines) throws Exception {
        Files.createDirectories(game);
        Path packFile = game.resolve("pack.json");
        Files.writeString(packFile, pack);
        String classPath = System.getProperty("java.class.path");
        if (firstOnClassPath != null) {
            // Put first so its classes win over any of the same name later on the path.
            classPath = firstOnClassPath + File.pathSeparator + classPath;
        }
        // Same java binary and class path as the test; the game directory makes relative paths
        // like config/ resolve there, and stderr joins stdout.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.minecraft.server.Main", packFile.toString())
                .directory(game.toFile())
                .redirectErrorStream(true)
                .start();
        // Closing stdin after the lines ends the console input; with no lines only one empty line
        // is sent.
        try (OutputStream console = process.getOutputStream()) {
            console.write((String.join("\n", consoleLines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes blocks until the server closes its output, so the 60-second limit only
        // counts after that.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("The server failed:\n" + output);
        }
        return output;
    }

    /** The entries of config/ProjectE/custom_emc.json by id. */
    static Map<String, Long> customEmc(Path game) throws IOException {
        Map<String, Long> values = new HashMap<>();
        JsonObject file = JsonParser.parseString(read(game, "config/ProjectE/custom_emc.json")).getAsJsonObject();
        // A repeated id keeps its last entry; a file without an entries array throws.
        file.getAsJsonArray("entries").forEach(entry -> values.put(
                entry.getAsJsonObject().get("id").getAsString(), entry.getAsJsonObject().get("emc").getAsLong()));
        return values;
    }

    static String read(Path game, String file) throws IOException {
        return Files.readString(game.resolve(file));
    }

    /**
     * A pack with the eight ProjectE anchors valued and {@code items}, {@code recipes} and {@code projecte}
     * (JSON array and object bodies) added; one player, Steve.
     */
    static String pack(String items, String recipes, String projecte) {
        // The comma before projecte is added only when it is non-empty, so "" keeps the JSON
        // valid; empty items or recipes give empty arrays.
        return "{\"players\": [\"Steve\"],"
                + "\"projecte\": {\"minecraft:cobblestone\": 1, \"minecraft:coal\": 128, \"minecraft:iron_ingot\": 256,"
                + " \"minecraft:gold_ingot\": 2048, \"minecraft:diamond\": 8192, \"minecraft:redstone\": 64,"
                + " \"minecraft:ender_pearl\": 1024, \"minecraft:obsidian\": 64" + (projecte.isEmpty() ? "" : ", " + projecte) + "},"
                + "\"items\": [" + items + "],"
                + "\"recipes\": [" + recipes + "]}";
    }

    /** Settings that let a small pack reach fallback: no minimum recipe count. */
    static final String SMALL_PACK = "[recipeSolving]\nminimumUsableRecipesBeforeFallback = 0\n";

    /** The example pack of the README. */
    static String examplePack() throws IOException {
        // Needs the basedir system property to find the stubs folder.
        return Files.readString(Path.of(System.getProperty("basedir"), "..", "stubs", "example-pack.json"));
    }
}
