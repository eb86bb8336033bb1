// Stand-in for Minecraft 1.21.1's shaped, shapeless and cooking recipes: a result made from ingredients.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

/**
 * This is a class here; the real CraftingRecipe is an interface.
 */
public class CraftingRecipe implements Recipe<Object> {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public CraftingRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public ItemStack getResultItem(RegistryAccess registries) {
        return result;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }
}
