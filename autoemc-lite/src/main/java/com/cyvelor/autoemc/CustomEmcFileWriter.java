/*
 * Merges newly generated EMC values into ProjectE's custom_emc.json without touching hand-written
 * entries. generated_entries.json under config/autoemc records which ids the last run wrote.
 * mergeAndWrite reads both files, drops the entries listed in that record, adds each incoming
 * entry whose id no kept entry already uses, and rewrites both files together. Ids on both sides
 * pass through normalize112Id, so minecraft:stone and minecraft:stone|0 match. If custom_emc.json
 * fails to parse, the merge stops with an exception, so that file is never overwritten after a bad
 * read.
 */
package com.cyvelor.autoemc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.fml.common.Loader;

public final class CustomEmcFileWriter
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type VALUE_MAP_TYPE = new TypeToken<TreeMap<String, Long>>() {}.getType();

    private CustomEmcFileWriter()
    {
    }

    /**
     * Returns the number of dropped entries plus added entries, or 0 when nothing was written;
     * regenerating three unchanged values counts 3 removals and 3 additions, so it returns 6.
     */
    public static int mergeAndWrite(List<CustomEmcJsonEntry> incoming)
    {
        CustomEmcJsonFile file = readCustomFile();
        Map<String, Long> previousGenerated = readGeneratedValues();
        Map<String, Long> newGenerated = new TreeMap<String, Long>();
        Map<String, CustomEmcJsonEntry> merged = new LinkedHashMap<String, CustomEmcJsonEntry>();
        int changed = 0;

        // Entries written by a previous run are dropped so they can be regenerated; everything else is kept as manual
        for (CustomEmcJsonEntry existing : file.entries)
        {
            // Null or blank entries are skipped here, so they vanish from the file when it is
            // rewritten.
            if (existing == null || existing.item == null || existing.item.trim().isEmpty())
            {
                continue;
            }
            String normalized = normalize112Id(existing.item);
            existing.item = normalized;
            // Matching is by id alone and the recorded value is not compared, so an entry at a
            // generated id is replaced even if its value was edited by hand.
            if (previousGenerated.containsKey(normalized))
            {
                changed++;
                continue;
            }
            merged.put(normalized, existing);
        }

        if (incoming != null)
        {
            for (CustomEmcJsonEntry entry : incoming)
            {
                if (entry == null || entry.item == null || entry.emc <= 0L)
                {
                    continue;
                }
                String normalized = normalize112Id(entry.item);
                CustomEmcJsonEntry existingManual = merged.get(normalized);
                // A kept manual entry wins, and its id is not recorded as generated, so later runs
                // keep leaving it alone. A repeated id within incoming also lands here, so the
                // first occurrence wins.
                if (existingManual != null)
                {
                    continue;
                }
                merged.put(normalized, new CustomEmcJsonEntry(normalized, entry.emc));
                newGenerated.put(normalized, Long.valueOf(entry.emc));
                changed++;
            }
        }

        // Catches cases the counter misses, such as a record that lists ids no longer present in
        // custom_emc.json.
        boolean generatedMetadataChanged = !previousGenerated.equals(newGenerated);

        if (changed == 0 && !generatedMetadataChanged)
        {
            return 0;
        }

        // Kept entries come first, in their file order, and new ones follow in incoming order,
        // because merged is a LinkedHashMap.
        file.entries = new ArrayList<CustomEmcJsonEntry>(merged.values());

        try
        {
            File cfg = customEmcFile();
            File generated = generatedEntriesFile();
            ensureParent(cfg);
            ensureParent(generated);

            // custom_emc.json is written before generated_entries.json; if the second write fails,
            // the first file already holds the new values while the record still lists the old
            // ids.
            FileWriter cfgWriter = new FileWriter(cfg);
            try
            {
                GSON.toJson(file, cfgWriter);
            }
            finally
            {
                cfgWriter.close();
            }

            FileWriter generatedWriter = new FileWriter(generated);
            try
            {
                // Keys are written in sorted id order.
                GSON.toJson(new TreeMap<String, Long>(newGenerated), VALUE_MAP_TYPE, generatedWriter);
            }
            finally
            {
                generatedWriter.close();
            }
            return changed;
        }
        catch (IOException e)
        {
            // An I/O failure is logged to both logs and reported as 0 changes.
            AutoEMC.LOGGER.error("AutoEMC: failed to write custom_emc.json", e);
            AutoEMCFileLogger.error("Failed to write custom_emc.json", e);
            return 0;
        }
    }

    /**
     * Returns an empty map when the file is missing or its root is not a JSON object. A JSON null
     * value is kept as a null entry, which still counts as generated in mergeAndWrite's
     * containsKey check.
     */
    public static Map<String, Long> readGeneratedValues()
    {
        Map<String, Long> values = new TreeMap<String, Long>();
        File generated = generatedEntriesFile();
        if (!generated.exists())
        {
            return values;
        }

        try
        {
            FileReader reader = new FileReader(generated);
            try
            {
                JsonElement rootElement = GSON.fromJson(reader, JsonElement.class);
                if (rootElement == null || !rootElement.isJsonObject())
                {
                    return values;
                }
                JsonObject root = rootElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet())
                {
                    JsonElement value = entry.getValue();
                    values.put(normalize112Id(entry.getKey()), value == null || value.isJsonNull() ? null : Long.valueOf(value.getAsLong()));
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (Exception e)
        {
            // Any parse error, including a non-numeric value, leaves in the map whatever ids were
            // read before it.
            AutoEMC.LOGGER.warn("AutoEMC: unable to read generated_entries.json; preserving manual entries only", e);
        }
        return values;
    }

    /**
     * A missing file gives an empty model, and so does an empty file, which Gson parses to null
     * and which reaches the final return.
     */
    private static CustomEmcJsonFile readCustomFile()
    {
        File cfg = customEmcFile();
        if (!cfg.exists())
        {
            return new CustomEmcJsonFile();
        }

        try
        {
            FileReader reader = new FileReader(cfg);
            try
            {
                CustomEmcJsonFile parsed = GSON.fromJson(reader, CustomEmcJsonFile.class);
                if (parsed != null)
                {
                    // Covers a file without an entries array, so callers can iterate without
                    // checking for null.
                    if (parsed.entries == null)
                    {
                        parsed.entries = new ArrayList<CustomEmcJsonEntry>();
                    }
                    return parsed;
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (Exception e)
        {
            AutoEMC.LOGGER.warn("AutoEMC: unable to parse ProjectE custom_emc.json; leaving it unchanged", e);
            AutoEMCFileLogger.warn("Unable to parse existing custom_emc.json; leaving it unchanged.");
            // Thrown instead of returning an empty model, so mergeAndWrite stops before it could
            // overwrite the unreadable file.
            throw new IllegalStateException("Unable to parse custom_emc.json", e);
        }

        return new CustomEmcJsonFile();
    }

    /**
     * Appends |0 when the id has no metadata part: minecraft:stone becomes minecraft:stone|0,
     * minecraft:wool|3 stays as it is, and null becomes |0.
     */
    public static String normalize112Id(String itemId)
    {
        String id = itemId == null ? "" : itemId.trim();
        if (id.indexOf('|') >= 0)
        {
            return id;
        }
        return id + "|0";
    }

    /**
     * Both paths sit under the config directory that Forge's Loader reports.
     */
    public static File customEmcFile()
    {
        return new File(new File(Loader.instance().getConfigDir(), "ProjectE"), "custom_emc.json");
    }

    public static File generatedEntriesFile()
    {
        return new File(new File(Loader.instance().getConfigDir(), "autoemc"), "generated_entries.json");
    }

    private static void ensureParent(File file) throws IOException
    {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
        {
            throw new IOException("Could not create directory " + parent);
        }
    }
}
