package com.cyvelor.autoemc;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors ProjectE/custom_emc.json on disk. Public field names match the JSON
 * keys exactly so Gson can serialize/deserialize without extra configuration.
 */
public class CustomEmcJsonFile {
    /**
     * Starts empty, so a new file saves an empty array.
     */
    public List<CustomEmcJsonEntry> entries = new ArrayList<>();
    /**
     * Named __comment so Gson writes exactly that JSON key.
     */
    public String __comment = "Use the in-game commands to edit this file";
}
