/*
 * Gson model of one custom_emc.json entry: an item id and its EMC.
 */
package com.cyvelor.autoemc;

public class CustomEmcJsonEntry
{
    public String item;
    public long emc;

    public CustomEmcJsonEntry()
    {
    }

    public CustomEmcJsonEntry(String item, long emc)
    {
        this.item = item;
        this.emc = emc;
    }
}
