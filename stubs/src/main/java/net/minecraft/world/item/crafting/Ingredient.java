// Stand-in for Minecraft 1.21.1's Ingredient: listed items, or every item in a tag.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<Item> items;
    private final ResourceLocation tag;

    private Ingredient(List<Item> items, ResourceLocation tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(Item... items) {
        return new Ingredient(List.of(items), null);
    }

    /**
     * Takes a ResourceLocation, where Minecraft's Ingredient.of takes a TagKey<Item>.
     */
    public static Ingredient of(ResourceLocation tag) {
        return new Ingredient(List.of(), tag);
    }

    /**
     * Rebuilds the array from the registry on every call; Minecraft computes it once and caches
     * it.
     */
    public ItemStack[] getItems() {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) {
            stacks.add(new ItemStack(item));
        }
        if (tag != null) {
            for (Item item : BuiltInRegistries.ITEM) {
                if (BuiltInRegistries.ITEM.getTags(item).anyMatch(key -> tag.equals(key.location()))) {
                    stacks.add(new ItemStack(item));
                }
            }
        }
        return stacks.toArray(new ItemStack[0]);
    }

    public boolean isEmpty() {
        return items.isEmpty() && tag == null;
    }
}
