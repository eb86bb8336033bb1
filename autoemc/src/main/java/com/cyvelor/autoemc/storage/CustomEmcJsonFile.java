/*
 * Top-level custom EMC file shape: the entry list plus a fixed __comment field.
 */
package com.cyvelor.autoemc.storage;

import java.util.ArrayList;
import java.util.List;

public class CustomEmcJsonFile {
    public List<CustomEmcJsonEntry> entries = new ArrayList<>();
    public String __comment = "Use the in-game commands to edit this file";
}
