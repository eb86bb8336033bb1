// Stand-in for Minecraft 1.21.1's Item: the properties AutoEMC's fallback rules read.
package net.minecraft.world.item;

public class Item {
    private final Rarity rarity;
    private final int maxStackSize;
    private final int maxDamage;

    /**
     * The real constructor takes Item.Properties.
     */
    public Item(Rarity rarity, int maxStackSize, int maxDamage) {
        this.rarity = rarity;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }
}
