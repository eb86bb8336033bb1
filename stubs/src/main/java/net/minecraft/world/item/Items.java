// Stand-in for Minecraft 1.21.1's Items: air and the items AutoEMC names, always registered.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item COAL = register("coal");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item REDSTONE = register("redstone");
    public static final Item ENDER_PEARL = register("ender_pearl");
    public static final Item OBSIDIAN = register("obsidian");

    private Items() {
    }

    /** Registers these items before any other, as the game's bootstrap does. */
    public static void bootstrap() {
    }

    private static Item register(String path) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), new Item(Rarity.COMMON, 64, 0));
    }
}
