/*
 * Gives ProjectE an EMC value for individual item stacks whose item id is in the resolver
 * registry's seed set and whose custom data a registered resolver recognizes. It runs only when
 * both NBT resolver config flags are on, and only for stacks with modified data. recalculateEMC
 * treats an incoming value at or below the configured seed as a placeholder and replaces it with
 * the value the calculator derives from the resolution. collectPersistentComponents keeps the
 * stack's CUSTOM_DATA only for stacks that a resolver recognizes.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.nbt.NbtMaterialEmcCalculator;
import com.cyvelor.autoemc.nbt.NbtMaterialResolution;
import com.cyvelor.autoemc.nbt.NbtMaterialResolverRegistry;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.components.DataComponentProcessor;
import moze_intel.projecte.api.components.IDataComponentProcessor;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@DataComponentProcessor(priority = 1000)
public final class ProjectELiveNbtMaterialProcessor implements IDataComponentProcessor {
    @Override
    public String getName() {
        return "AutoEMCLiveNbtMaterialProcessor";
    }

    @Override
    public String getTranslationKey() {
        return "processing.autoemc.live_nbt_material";
    }

    @Override
    public String getDescription() {
        return "Resolves supported material-tagged NBT stacks, such as Avaritia singularities, when ProjectE asks for their EMC.";
    }

    @Override
    public boolean isAvailable() {
        return AutoEMCConfig.COMMON.useNbtMaterialResolvers.get() && AutoEMCConfig.COMMON.useLiveNbtMaterialResolution.get();
    }

    @Override
    public boolean hasPersistentComponents() {
        return true;
    }

    @Override
    public boolean usePersistentComponents() {
        return true;
    }

    @Override
    public long recalculateEMC(ItemInfo info, long currentEMC) throws ArithmeticException {
        // A stack without modified data has nothing to resolve, so the EMC that ProjectE already
        // computed is returned unchanged.
        if (!isAvailable() || info == null || !info.hasModifiedData()) {
            return currentEMC;
        }

        // Anything above the seed value came from another mapping and is kept as is.
        long seedValue = AutoEMCConfig.COMMON.liveNbtResolverSeedValue.get();
        // A value equal to the seed still counts as the placeholder: with a seed of 1, a
        // currentEMC of 1 goes on to resolution, while 2 is returned as is.
        if (currentEMC > seedValue) {
            return currentEMC;
        }

        ItemStack stack = info.createStack();
        // Only the ids that the seed mapper registered are resolved here; any other item keeps its
        // current value.
        if (!isSeedItem(stack)) {
            return currentEMC;
        }

        NbtMaterialResolution resolution = NbtMaterialResolverRegistry.resolve(stack, AutoEMCConfig.COMMON, false);
        Long value = NbtMaterialEmcCalculator.valueFor(resolution, AutoEMCConfig.COMMON);
        // When the calculator gives no value, 0 is returned instead of currentEMC, so the stack
        // does not keep the placeholder seed as its EMC.
        return value == null ? 0L : value;
    }

    @Override
    public void collectPersistentComponents(ItemInfo info, DataComponentPatch.Builder builder) {
        if (!isAvailable() || info == null || !info.hasModifiedData()) {
            return;
        }

        ItemStack stack = info.createStack();
        NbtMaterialResolution resolution = NbtMaterialResolverRegistry.resolve(stack, AutoEMCConfig.COMMON, false);
        // CUSTOM_DATA goes into the patch only when a resolver matches the stack, so only those
        // stacks carry it as a persistent component.
        if (resolution != null) {
            builder.set(DataComponents.CUSTOM_DATA, stack.get(DataComponents.CUSTOM_DATA));
        }
    }

    private static boolean isSeedItem(ItemStack stack) {
        // An item without a registry key cannot be in the seed id set, so it is rejected before
        // the lookup.
        if (stack == null || stack.isEmpty() || BuiltInRegistries.ITEM.getKey(stack.getItem()) == null) {
            return false;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return NbtMaterialResolverRegistry.seedItemIds(AutoEMCConfig.COMMON).contains(itemId);
    }
}
