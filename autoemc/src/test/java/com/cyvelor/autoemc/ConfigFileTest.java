package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/autoemc-common.toml: bad values fall back to their defaults and are written back; good ones stay. */
class ConfigFileTest {
    @TempDir
    Path game;

    @Test
    void badValuesBecomeTheirDefaultsAndGoodValuesStay() throws Exception {
        // itemsPerTick and commonBase are out of range, chatVerbosity has the wrong type, and
        // rareBase is valid.
        TestServer.config(game, TestServer.SMALL_PACK + """
                [progress]
                itemsPerTick = 0
                chatVerbosity = "loud"
                [normalFallback]
                commonBase = -5
                rareBase = 100
                """);
        TestServer.run(game, TestServer.pack("\"modded:plain\", {\"id\": \"modded:gem\", \"rarity\": \"rare\"}", "", ""));

        Config toml = new TomlParser().parse(TestServer.read(game, "config/autoemc-common.toml"));
        // itemsPerTick range 1 ~ 5000, default 500
        assertEquals(500, toml.<Number>get("progress.itemsPerTick").intValue());
        // a string where an int belongs: default 1
        assertEquals(1, toml.<Number>get("progress.chatVerbosity").intValue());
        // commonBase range 0 ~ Long.MAX_VALUE, default 8
        assertEquals(8, toml.<Number>get("normalFallback.commonBase").longValue());
        assertEquals(100, toml.<Number>get("normalFallback.rareBase").longValue());
        // Not the default (that is 50), so it comes from SMALL_PACK. The pack has no recipes, and
        // 0 lets fallback run.
        assertEquals(0, toml.<Number>get("recipeSolving.minimumUsableRecipesBeforeFallback").intValue());

        // the scan uses the corrected and the kept value: common base 8, rare base 100
        Map<String, Long> emc = TestServer.customEmc(game);
        assertEquals(8, emc.get("modded:plain"));
        assertEquals(100, emc.get("modded:gem"));
    }
}
