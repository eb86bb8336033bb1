package com.cyvelor.autoemc;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public interface NbtMaterialResolver {
    String id();

    boolean isApplicable();

    boolean isEnabled(AutoEMCConfig.Common config);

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
