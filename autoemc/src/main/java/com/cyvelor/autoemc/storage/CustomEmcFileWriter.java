/*
 * Keeps the custom EMC JSON file in step with a separate record of which entries AutoEMC generated
 * and at what value, so generated entries can be updated or dropped while hand-written ones are
 * kept. mergeAndWrite reads both files, folds IDs ending in {Damage:0} into their plain form,
 * rebuilds the entries in file order and then merges incoming ones. When anything changed, it
 * copies the old record aside first. It rewrites the custom file only if entries changed, then
 * moves the pregenerated EMC file aside, and it always rewrites the ownership record.
 */
package com.cyvelor.autoemc.storage;

import com.cyvelor.autoemc.AutoEMC;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.neoforged.fml.loading.FMLPaths;

public class CustomEmcFileWriter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type SET_TYPE = new TypeToken<TreeSet<String>>() {}.getType();
    /**
     * A sorted map type, so the ownership record is written with keys in a stable order.
     */
    private static final Type VALUE_MAP_TYPE = new TypeToken<TreeMap<String, Long>>() {}.getType();
    private static final Path CUSTOM_EMC_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("ProjectE").resolve("custom_emc.json");
    private static final Path GENERATED_ENTRIES_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("autoemc").resolve("generated_entries.json");
    private static final Path PREVIOUS_GENERATED_ENTRIES_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("autoemc").resolve("generated_entries.previous.json");
    private static final Path PROJECTE_PREGENERATED_EMC_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("ProjectE").resolve("pregenerated_emc.json");
    private static final Path STALE_PROJECTE_PREGENERATED_EMC_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("ProjectE").resolve("pregenerated_emc.autoemc-stale.json");

    /**
     * Merges {@code incoming} entries into {@code custom_emc.json} and records
     * {@code retainedGeneratedValues} as the AutoEMC-owned registry in
     * {@code generated_entries.json}. Entries AutoEMC generated before but no longer
     * retains are removed from {@code custom_emc.json}. The previous
     * {@code generated_entries.json} is copied to
     * {@code generated_entries.previous.json} before it is overwritten.
     *
     * @return the number of changed entries, or 0 if nothing was written
     */
    public static int mergeAndWrite(List<CustomEmcJsonEntry> incoming,
                                    Map<String, Long> retainedGeneratedValues) {
        // The raw record is kept next to its normalized copy because the rename check below must
        // also match keys still written with the {Damage:0} suffix.
        final CustomEmcJsonFile file = readCustomFile();
        final Map<String, Long> rawGeneratedBefore = readGeneratedValues();
        final Map<String, Long> generatedBefore = normalizeGeneratedValues(rawGeneratedBefore);
        // generatedAfter is a fresh map that starts from the caller's retained values, so the
        // caller's map is not modified. It then collects renamed, added and updated entries and
        // becomes the new record.
        final Map<String, Long> generatedAfter = normalizeGeneratedValues(retainedGeneratedValues);

        int changed = 0;
        // Keyed by item ID, in file order. A later file entry with the same ID replaces the
        // earlier one but keeps its position.
        final Map<String, CustomEmcJsonEntry> byItem = new LinkedHashMap<>();
        for (CustomEmcJsonEntry entry : file.entries) {
            // Null or blank entries are dropped and counted as a change, so the cleaned list is
            // written back.
            if (entry == null || isBlank(entry.item)) {
                changed++;
                continue;
            }
            final String originalId = entry.item;
            final String normalizedId = normalizeDefaultDamageId(originalId);
            // Only owned entries are renamed, meaning the raw record has the suffixed key or the
            // record has the plain key. For example, mod:a{Damage:0} owned as mod:a becomes mod:a.
            // A manual mod:a{Damage:0} keeps its suffix.
            if (!originalId.equals(normalizedId)
                    && (rawGeneratedBefore.containsKey(originalId)
                    || generatedBefore.containsKey(normalizedId))) {
                // Move AutoEMC-owned entries from the explicit {Damage:0} form
                // to the plain key, keeping their ownership markers.
                entry.item = normalizedId;
                final Long previousValue = generatedAfter.remove(originalId);
                if (previousValue != null) {
                    generatedAfter.put(normalizedId, previousValue);
                }
                changed++;
            }
            // An entry is removed only if it was owned before and is not retained now. Entries
            // that were never owned are kept, even when the retained map lacks them.
            if (generatedBefore.containsKey(normalizedId)
                    && !generatedAfter.containsKey(normalizedId)) {
                // Drop entries AutoEMC generated before but no longer retains.
                changed++;
                continue;
            }
            byItem.put(entry.item, entry);
        }

        // A null incoming list is read as empty, so a call can just prune without adding anything.
        final List<CustomEmcJsonEntry> safeIncoming = incoming == null
                ? new ArrayList<>() : incoming;
        for (CustomEmcJsonEntry entry : safeIncoming) {
            if (entry == null || isBlank(entry.item)) {
                continue;
            }
            final String itemId = normalizeDefaultDamageId(entry.item);
            CustomEmcJsonEntry existing = byItem.get(itemId);
            // Unknown IDs are added under the normalized key and recorded as owned.
            if (existing == null) {
                byItem.put(itemId, new CustomEmcJsonEntry(itemId, entry.emc));
                generatedAfter.put(itemId, entry.emc);
                changed++;
                continue;
            }
            if (generatedBefore.containsKey(itemId)) {
                // Only entries AutoEMC generated before are updated; manual ones stay.
                if (existing.emc != entry.emc) {
                    existing.emc = entry.emc;
                    generatedAfter.put(itemId, entry.emc);
                    changed++;
                } else {
                    // Records the file's value even when it is unchanged, so the record matches
                    // what is written even if the retained map held a different number.
                    generatedAfter.put(itemId, existing.emc);
                }
            }
        }

        // Ownership can change with no entry change. For example, the record says a=10, retained
        // says a=20, the file holds a=10 and nothing comes in; then changed is 0 and only the
        // record is rewritten.
        final boolean ownershipChanged = !generatedBefore.equals(generatedAfter);
        // Nothing is touched in this case, not even the snapshot.
        if (changed == 0 && !ownershipChanged) {
            return 0;
        }
        try {
            // Keep a copy of the previous ownership record before overwriting it.
            snapshotGeneratedEntries();
            // The pregenerated file is moved aside only after the custom file was written without
            // error.
            if (changed > 0) {
                file.entries = new ArrayList<>(byItem.values());
                Files.createDirectories(CUSTOM_EMC_FILE.getParent());
                try (Writer writer = Files.newBufferedWriter(CUSTOM_EMC_FILE)) {
                    GSON.toJson(file, writer);
                }
                invalidateProjectEPregeneratedEmc();
            }
            Files.createDirectories(GENERATED_ENTRIES_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(GENERATED_ENTRIES_FILE)) {
                GSON.toJson(new TreeMap<>(generatedAfter), VALUE_MAP_TYPE, writer);
            }
            // This counts entry changes only, so an ownership-only update returns 0 even though
            // the record file was rewritten.
            return changed;
        } catch (IOException error) {
            AutoEMC.LOGGER.error("AutoEMC: failed to write generated EMC data.", error);
            return 0;
        }
    }

    /**
     * A failed move is logged and not rethrown, so mergeAndWrite still goes on to write the
     * ownership record. REPLACE_EXISTING overwrites an earlier stale copy.
     */
    private static void invalidateProjectEPregeneratedEmc() {
        if (!Files.exists(PROJECTE_PREGENERATED_EMC_FILE)) {
            return;
        }
        try {
            Files.move(PROJECTE_PREGENERATED_EMC_FILE,
                    STALE_PROJECTE_PREGENERATED_EMC_FILE,
                    StandardCopyOption.REPLACE_EXISTING);
            AutoEMC.LOGGER.info("AutoEMC: moved stale ProjectE pregenerated_emc.json aside so "
                    + "custom EMC values can load on next restart.");
        } catch (IOException error) {
            AutoEMC.LOGGER.warn("AutoEMC: could not move ProjectE pregenerated_emc.json. "
                    + "ProjectE may keep ignoring custom_emc.json while pregeneration is enabled.",
                    error);
        }
    }

    /**
     * Copies the current {@code generated_entries.json} to
     * {@code generated_entries.previous.json}. An absent source means there is
     * nothing to snapshot and is not an error.
     */
    private static void snapshotGeneratedEntries() throws IOException {
        if (!Files.exists(GENERATED_ENTRIES_FILE)) {
            return;
        }
        Files.createDirectories(PREVIOUS_GENERATED_ENTRIES_FILE.getParent());
        Files.copy(GENERATED_ENTRIES_FILE, PREVIOUS_GENERATED_ENTRIES_FILE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the AutoEMC-owned item IDs and their last generated values from
     * {@code generated_entries.json}. A legacy JSON array of IDs is read with
     * null values.
     */
    public static Map<String, Long> readGeneratedValues() {
        // No record means nothing is owned, so every current custom entry is treated as manual.
        if (!Files.exists(GENERATED_ENTRIES_FILE)) {
            return new TreeMap<>();
        }
        try (Reader reader = Files.newBufferedReader(GENERATED_ENTRIES_FILE)) {
            final JsonElement root = GSON.fromJson(reader, JsonElement.class);
            final Map<String, Long> result = new TreeMap<>();
            if (root == null || root.isJsonNull()) {
                return result;
            }
            // Legacy array IDs get null values. Null values are kept by normalizeGeneratedValues,
            // so containsKey still treats these IDs as owned.
            if (root.isJsonArray()) {
                final TreeSet<String> ids = GSON.fromJson(root, SET_TYPE);
                if (ids != null) {
                    for (String id : ids) {
                        result.put(id, null);
                    }
                }
                return result;
            }
            if (root.isJsonObject()) {
                final JsonObject object = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    final JsonElement value = entry.getValue();
                    // A non-numeric value makes getAsLong throw, which falls into the catch below
                    // and discards the whole record.
                    result.put(entry.getKey(), value == null || value.isJsonNull()
                            ? null : value.getAsLong());
                }
            }
            return result;
        } catch (RuntimeException | IOException error) {
            AutoEMC.LOGGER.warn(
                    "AutoEMC: unable to read generated_entries.json; treating all current custom EMC as manual.",
                    error);
            return new TreeMap<>();
        }
    }

    /**
     * Strips only an exact trailing {Damage:0}: mod:x{Damage:0} becomes mod:x, while
     * mod:x{Damage:1} is left as it is. Null passes through.
     */
    private static String normalizeDefaultDamageId(String itemId) {
        if (itemId != null && itemId.endsWith("{Damage:0}")) {
            return itemId.substring(0, itemId.length() - "{Damage:0}".length());
        }
        return itemId;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * If both a and a{Damage:0} are present, the sorted input visits a first, and the suffixed key
     * then overwrites it, so its value wins.
     */
    private static Map<String, Long> normalizeGeneratedValues(Map<String, Long> values) {
        final Map<String, Long> normalized = new TreeMap<>();
        if (values == null) {
            return normalized;
        }
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            normalized.put(normalizeDefaultDamageId(entry.getKey()), entry.getValue());
        }
        return normalized;
    }

    /**
     * Only IOException is caught here; a syntax error from Gson propagates out of this method and
     * out of mergeAndWrite.
     */
    private static CustomEmcJsonFile readCustomFile() {
        if (!Files.exists(CUSTOM_EMC_FILE)) {
            return new CustomEmcJsonFile();
        }
        try (Reader reader = Files.newBufferedReader(CUSTOM_EMC_FILE)) {
            final CustomEmcJsonFile file = GSON.fromJson(reader, CustomEmcJsonFile.class);
            if (file == null) {
                return new CustomEmcJsonFile();
            }
            // A file that parses but has no entries key gets an empty list, so callers can iterate
            // without a null check.
            if (file.entries == null) {
                file.entries = new ArrayList<>();
            }
            return file;
        } catch (IOException error) {
            AutoEMC.LOGGER.warn("AutoEMC: unable to read custom_emc.json; starting with an empty file.", error);
            return new CustomEmcJsonFile();
        }
    }
}
