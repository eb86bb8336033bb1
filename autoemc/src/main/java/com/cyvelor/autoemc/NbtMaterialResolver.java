/*
 * Contract for resolvers that read a material from an item stack's NBT. Optional hooks name items
 * to seed, items the resolver owns (by default its seed set), and synthesized example stacks; each
 * hook defaults to empty.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface NbtMaterialResolver {
    String id();

    boolean isApplicable();

    boolean isEnabled(AutoEMCConfig.Common config);

    /**
     * Returns null when the stack does not belong to this resolver.
     */
    NbtMaterialResolution resolve(ItemStack stack);

    default Set<ResourceLocation> seedItemIds() {
        return Collections.emptySet();
    }

    default Set<ResourceLocation> ownedItemIds() {
        return seedItemIds();
    }

    default List<ItemStack> synthesizeStacks(ResourceLocation itemId, AutoEMCConfig.Common config) {
        return Collections.emptyList();
    }
}
