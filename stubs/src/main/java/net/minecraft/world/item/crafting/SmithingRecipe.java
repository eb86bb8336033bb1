// Stand-in for Minecraft 1.21.1's SmithingRecipe.
package net.minecraft.world.item.crafting;

public interface SmithingRecipe extends Recipe<Object> {
}
