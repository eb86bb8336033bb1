/*
 * Stores a sorted set of item ID strings in known_items.json under the config folder and reads it
 * back. Read and write failures are logged, not thrown, so callers always get a set or a silent
 * no-op.
 */
package com.cyvelor.autoemc.storage;

import com.cyvelor.autoemc.AutoEMC;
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

public class ItemRegistryTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type SET_TYPE = new TypeToken<TreeSet<String>>() {}.getType();
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("autoemc").resolve("known_items.json");

    /**
     * A missing, empty, null or malformed file yields a new empty TreeSet. Callers can modify the
     * result in either case.
     */
    public static Set<String> readKnown() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                final TreeSet<String> parsed = GSON.fromJson(reader, SET_TYPE);
                if (parsed != null) {
                    return parsed;
                }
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
                // Copying into a TreeSet writes the IDs sorted, whatever set type the caller
                // passed.
                GSON.toJson(new TreeSet<>(ids), SET_TYPE, writer);
            }
        } catch (IOException e) {
            AutoEMC.LOGGER.warn("AutoEMC: couldn't write known_items.json", e);
        }
    }
}
