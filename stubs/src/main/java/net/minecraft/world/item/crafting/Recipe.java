// Stand-in for Minecraft 1.21.1's Recipe: the members AutoEMC reads.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    /**
     * The real method takes a HolderLookup.Provider.
     */
    ItemStack getResultItem(RegistryAccess registries);

    default List<Ingredient> getIngredients() {
        return List.of();
    }

    default boolean isSpecial() {
        return false;
    }
}
