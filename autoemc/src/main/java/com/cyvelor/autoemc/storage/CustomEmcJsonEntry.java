/*
 * One custom EMC entry as Gson maps it: an item ID and its EMC value.
 */
package com.cyvelor.autoemc.storage;

import com.google.gson.annotations.SerializedName;

public class CustomEmcJsonEntry {
    /**
     * Written as id; reading also accepts item.
     */
    @SerializedName(value = "id", alternate = "item")
    public String item;
    public long emc;

    public CustomEmcJsonEntry() {}

    public CustomEmcJsonEntry(String item, long emc) {
        this.item = item;
        this.emc = emc;
    }
}
