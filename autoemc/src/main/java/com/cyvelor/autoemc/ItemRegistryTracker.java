package com.cyvelor.autoemc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Persists the set of item IDs we have seen, so that on the next startup we
 * can detect genuinely new registrations (e.g. from a mod added since last
 * run) as opposed to the full set on a first boot.
 *
 * File: config/autoemc/known_items.json
 * Format: a flat JSON array of "registry:name" item IDs.
 */
public class ItemRegistryTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Reading into a TreeSet keeps the returned IDs sorted in the same order as the written file.
     */
    private static final Type SET_TYPE = new TypeToken<TreeSet<String>>() {}.getType();
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("autoemc")
            .resolve("known_items.json");

    /** Returns an empty set if the file doesn't exist yet (first run). */
    public static Set<String> readKnown() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                // Gson returns null for an empty file, which falls through to the empty set.
                TreeSet<String> parsed = GSON.fromJson(reader, SET_TYPE);
                if (parsed != null) return parsed;
            } catch (RuntimeException | IOException e) {
                AutoEMC.LOGGER.warn("AutoEMC: couldn't read known_items.json, treating as empty", e);
            }
        }
        return new TreeSet<>();
    }

    public static void writeKnown(Set<String> ids) {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                // Copying into a TreeSet writes the IDs sorted whatever set type the caller
                // passes, so the file stays stable between runs.
                GSON.toJson(new TreeSet<>(ids), SET_TYPE, writer);
            }
        } catch (IOException e) {
            AutoEMC.LOGGER.warn("AutoEMC: couldn't write known_items.json", e);
        }
    }
}
