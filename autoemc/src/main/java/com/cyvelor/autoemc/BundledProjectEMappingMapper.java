/*
 * Loads conversion recipes from two JSON arrays on the classpath and adds each valid entry to a
 * ConversionSink as an EmcConversion. Resources are read in the fixed RESOURCE_PATHS order: a
 * missing one is logged and skipped, and a read error ends only that resource. Each object element
 * becomes one conversion tagged with this mapper's id and a "group/index" id. An element with no
 * ingredients, or with any malformed or non-positive ingredient, is dropped whole.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class BundledProjectEMappingMapper implements EmcMapper {
    private static final Gson GSON = new Gson();

    /**
     * Conversions reach the sink in this order, the first file's before the second's.
     */
    private static final String[] RESOURCE_PATHS = {
            "assets/autoemc/mappings/projecte_1_20_1_mapping_conversions.json",
            "assets/autoemc/mappings/projecte_integration_custom_conversions_all_versions.json"
    };

    @Override
    public String id() {
        return "projecte_mappingdump";
    }

    @Override
    public boolean isApplicable() {
        return true;
    }

    @Override
    public boolean isEnabled(AutoEMCConfig.Common config) {
        return config.useBundledProjectEMappingConversions.get();
    }

    @Override
    public void collectConversions(ConversionSink sink) {
        for (String resourcePath : RESOURCE_PATHS) {
            collectConversionsFromResource(sink, resourcePath);
        }
    }

    private void collectConversionsFromResource(ConversionSink sink, String resourcePath) {
        // Yields null when the resource is not on the classpath.
        InputStream stream = BundledProjectEMappingMapper.class.getClassLoader().getResourceAsStream(resourcePath);
        if (stream == null) {
            AutoEMC.LOGGER.warn("AutoEMC: bundled mapping conversion file '{}' was not found.", resourcePath);
            return;
        }

        // Closing the reader also closes the underlying stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonArray root = GSON.fromJson(reader, JsonArray.class);
            // An empty resource parses to null and adds nothing.
            if (root == null) {
                return;
            }

            // The 1-based index counts every element, including skipped non-objects, so ids track
            // position in the file: the third element gets index 3 even if the first two were
            // skipped.
            int index = 0;
            for (JsonElement element : root) {
                index++;
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                EmcConversion conversion = conversionFromJson(element.getAsJsonObject(), index);
                if (conversion != null) {
                    sink.add(conversion);
                }
            }
        } catch (IOException error) {
            AutoEMC.LOGGER.warn("AutoEMC: could not read bundled mapping conversion file '{}'.", resourcePath, error);
            AutoEMCFileLogger.warn("Could not read bundled ProjectE mapping conversions " + resourcePath
                    + " after " + error.getClass().getSimpleName() + ".");
        }
    }

    /**
     * Example:
     * {"group":"ores","output":"minecraft:iron_ingot","count":0,"ingredients":[{"type":"item","id":"minecraft:iron_ore","count":2}]}
     * at index 5 gives id "ores/5", output count 1 and one input of count 2. With no group the id
     * is "/5".
     */
    private EmcConversion conversionFromJson(JsonObject object, int index) {
        JsonArray ingredients = object.getAsJsonArray("ingredients");
        if (ingredients == null || ingredients.size() == 0) {
            return null;
        }

        EmcConversion conversion = new EmcConversion();
        conversion.mapperId = id();
        conversion.conversionId = stringMember(object, "group") + "/" + index;
        conversion.output = stringMember(object, "output");
        // A zero or negative output count is raised to 1.
        conversion.outputCount = Math.max(1, intMember(object, "count", 1));

        for (JsonElement ingredientElement : ingredients) {
            if (ingredientElement == null || !ingredientElement.isJsonObject()) {
                // One non-object ingredient discards the whole conversion, not just that
                // ingredient.
                return null;
            }
            JsonObject ingredient = ingredientElement.getAsJsonObject();
            // A missing count means 1; zero or negative drops the conversion.
            int count = intMember(ingredient, "count", 1);
            if (count <= 0) {
                return null;
            }
            conversion.inputs.add(new EmcConversion.Input(
                    stringMember(ingredient, "type"),
                    stringMember(ingredient, "id"),
                    count
            ));
        }

        return conversion;
    }

    private static String stringMember(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Missing or non-primitive members become ""; numbers and booleans come back as their
        // text.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Returns the fallback for missing, non-primitive or non-integer text values; a string such as
     * "3" parses to 3.
     */
    private static int intMember(JsonObject object, String name, int fallback) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsInt();
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
