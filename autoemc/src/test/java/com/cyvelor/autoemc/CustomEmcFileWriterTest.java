/*
 * Unit tests of CustomEmcFileWriter. They use the real config directory from FMLPaths, so every
 * test first deletes the three files it touches. mergeAndWrite takes newly computed entries and a
 * map of the ids AutoEMC keeps owning, with their previous values. It merges them into
 * custom_emc.json and returns how many entries changed. Ids missing from the ownership record
 * count as hand-written and stay as they are. When anything changes, generated_entries.json is
 * rewritten and the old one is copied to generated_entries.previous.json.
 */
package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cyvelor.autoemc.storage.CustomEmcFileWriter;
import com.cyvelor.autoemc.storage.CustomEmcJsonEntry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The merge of generated values into custom_emc.json and the ownership record beside it. */
class CustomEmcFileWriterTest {
    /**
     * All three paths sit in the shared config directory, so files left by one test would change
     * the next test's merge.
     */
    private static final Path CUSTOM = FMLPaths.CONFIGDIR.get().resolve("ProjectE/custom_emc.json");
    private static final Path GENERATED = FMLPaths.CONFIGDIR.get().resolve("autoemc/generated_entries.json");
    private static final Path PREVIOUS = FMLPaths.CONFIGDIR.get().resolve("autoemc/generated_entries.previous.json");

    @BeforeEach
    void deleteFiles() throws Exception {
        Files.deleteIfExists(CUSTOM);
        Files.deleteIfExists(GENERATED);
        Files.deleteIfExists(PREVIOUS);
    }

    @Test
    void mergeKeepsHandWrittenEntriesAndUpdatesRemovesAndAddsOwnedOnes() throws Exception {
        write(CUSTOM, "{\"entries\":[{\"id\":\"mod:manual\",\"emc\":10},"
                + "{\"id\":\"mod:owned\",\"emc\":100},{\"id\":\"mod:released\",\"emc\":50}]}");
        String generatedBefore = "{\"mod:owned\":100,\"mod:released\":50}";
        write(GENERATED, generatedBefore);

        // The 999 for mod:manual is ignored because it is not owned. mod:released was owned but is
        // not retained, so it is removed.
        int changed = CustomEmcFileWriter.mergeAndWrite(
                List.of(entry("mod:manual", 999), entry("mod:owned", 200), entry("mod:new", 30)),
                Map.of("mod:owned", 100L));

        // mod:released dropped, mod:owned updated, mod:new added; mod:manual untouched
        assertEquals(3, changed);
        assertEquals(Map.of("mod:manual", 10L, "mod:owned", 200L, "mod:new", 30L), customEmc());
        assertEquals(Map.of("mod:owned", 200L, "mod:new", 30L), CustomEmcFileWriter.readGeneratedValues());
        // The snapshot holds the old ownership record exactly as it was on disk.
        assertEquals(generatedBefore, Files.readString(PREVIOUS));
    }

    @Test
    void mergeWritesNothingWhenNothingChanged() throws Exception {
        String custom = "{\"entries\":[{\"id\":\"mod:manual\",\"emc\":10},{\"id\":\"mod:owned\",\"emc\":100}]}";
        String generated = "{\"mod:owned\":100}";
        write(CUSTOM, custom);
        write(GENERATED, generated);

        // The 20 for the hand-written id is ignored, and the owned value is still 100, so there
        // are zero changes.
        int changed = CustomEmcFileWriter.mergeAndWrite(
                List.of(entry("mod:manual", 20), entry("mod:owned", 100)), Map.of("mod:owned", 100L));

        assertEquals(0, changed);
        // A rewrite would pretty-print both files and snapshot the ownership record.
        assertEquals(custom, Files.readString(CUSTOM));
        assertEquals(generated, Files.readString(GENERATED));
        // With nothing changed, neither file is rewritten and no snapshot is made.
        assertFalse(Files.exists(PREVIOUS));
    }

    @Test
    void mergeMovesOwnedDamageZeroIdToPlainId() throws Exception {
        write(CUSTOM, "{\"entries\":[{\"id\":\"mod:tool{Damage:0}\",\"emc\":40},"
                + "{\"id\":\"mod:manual{Damage:0}\",\"emc\":5}]}");
        write(GENERATED, "{\"mod:tool{Damage:0}\":40}");

        // There are no new entries, but the retained owned id ends in {Damage:0}. It is moved to
        // the plain id with its 40 kept, which counts as one change.
        int changed = CustomEmcFileWriter.mergeAndWrite(List.of(), Map.of("mod:tool{Damage:0}", 40L));

        // only the owned entry moves; the hand-written one keeps its id
        assertEquals(1, changed);
        assertEquals(Map.of("mod:tool", 40L, "mod:manual{Damage:0}", 5L), customEmc());
        assertEquals(Map.of("mod:tool", 40L), CustomEmcFileWriter.readGeneratedValues());
    }

    @Test
    void mergeDropsAnOwnedDamageZeroIdThatIsNoLongerRetained() throws Exception {
        write(CUSTOM, "{\"entries\":[{\"id\":\"mod:released{Damage:0}\",\"emc\":40}]}");
        write(GENERATED, "{\"mod:released{Damage:0}\":40}");

        // An empty retained map means the owned damage-zero entry is dropped, not moved.
        CustomEmcFileWriter.mergeAndWrite(List.of(), Map.of());

        assertEquals(Map.of(), customEmc());
        assertEquals(Map.of(), CustomEmcFileWriter.readGeneratedValues());
    }

    @Test
    void readGeneratedValuesReadsLegacyArrayWithNullValues() throws Exception {
        // This is the older record format: a JSON array of ids, read back with null values because
        // no previous value was stored.
        write(GENERATED, "[\"mod:b\",\"mod:a\"]");

        Map<String, Long> expected = new HashMap<>();
        expected.put("mod:a", null);
        expected.put("mod:b", null);
        assertEquals(expected, CustomEmcFileWriter.readGeneratedValues());
    }

    private static CustomEmcJsonEntry entry(String id, long emc) {
        return new CustomEmcJsonEntry(id, emc);
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Reads the entries array into an id → emc map. Map equality ignores order, so the
     * LinkedHashMap only keeps file order for failure messages.
     */
    private static Map<String, Long> customEmc() throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(CUSTOM)).getAsJsonObject();
        Map<String, Long> values = new LinkedHashMap<>();
        for (JsonElement element : root.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            values.put(entry.get("id").getAsString(), entry.get("emc").getAsLong());
        }
        return values;
    }
}
