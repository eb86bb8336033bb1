package com.cyvelor.autoemc;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.nbt.INBTProcessor;
import moze_intel.projecte.api.nbt.NBTProcessor;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;

@NBTProcessor(priority = 1000)
public final class ProjectELiveNbtMaterialProcessor implements INBTProcessor {
    @Override
    public String getName() {
        return "AutoEMCLiveNbtMaterialProcessor";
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
    public boolean hasPersistentNBT() {
        return true;
    }

    @Override
    public boolean usePersistentNBT() {
        return true;
    }

    @Override
    public long recalculateEMC(ItemInfo info, long currentEMC) throws ArithmeticException {
        if (!isAvailable() || info == null || !info.hasNBT()) {
            return currentEMC;
        }

        // Anything above the seed value came from another mapping and is kept as is.
        long seedValue = AutoEMCConfig.COMMON.liveNbtResolverSeedValue.get();
        if (currentEMC > seedValue) {
            return currentEMC;
        }

        ItemStack stack = info.createStack();
        if (!isSeedItem(stack)) {
            return currentEMC;
        }

        NbtMaterialResolution resolution = NbtMaterialResolverRegistry.resolve(stack, AutoEMCConfig.COMMON, false);
        Long value = NbtMaterialEmcCalculator.valueFor(resolution, AutoEMCConfig.COMMON);
        return value == null ? 0L : value;
    }

    @Override
    public CompoundNBT getPersistentNBT(ItemInfo info) {
        if (!isAvailable() || info == null || !info.hasNBT()) {
            return null;
        }

        ItemStack stack = info.createStack();
        NbtMaterialResolution resolution = NbtMaterialResolverRegistry.resolve(stack, AutoEMCConfig.COMMON, false);
        return resolution == null ? null : info.getNBT();
    }

    private static boolean isSeedItem(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return false;
        }

        ResourceLocation itemId = stack.func_77973_b().getRegistryName();
        return NbtMaterialResolverRegistry.seedItemIds(AutoEMCConfig.COMMON).contains(itemId);
    }
}
