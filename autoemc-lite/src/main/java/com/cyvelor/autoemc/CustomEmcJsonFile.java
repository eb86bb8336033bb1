/*
 * Gson model of the whole custom_emc.json: its entry list and a comment field.
 */
package com.cyvelor.autoemc;

import java.util.ArrayList;
import java.util.List;

public class CustomEmcJsonFile
{
    public List<CustomEmcJsonEntry> entries = new ArrayList<CustomEmcJsonEntry>();
    public String __comment = "AutoEMC Lite writes 1.12.2 ProjectE ids as modid:item|meta";
}
