/*
 * Gives each item id in the resolver registry's seed set the configured seed EMC as a base value.
 * The live NBT processor can then replace this value for each tagged stack. It checks the same two
 * config flags as the processor, so both turn on and off together.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.nbt.NbtMaterialResolverRegistry;

import moze_intel.projecte.api.mapper.EMCMapper;
import moze_intel.projecte.api.mapper.IEMCMapper;
import moze_intel.projecte.api.mapper.collector.IMappingCollector;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;

@EMCMapper(priority = 1000)
public final class ProjectELiveNbtMaterialSeedMapper implements IEMCMapper<NormalizedSimpleStack, Long> {
    @Override
    public String getName() {
        return "AutoEMCLiveNbtMaterialSeedMapper";
    }

    @Override
    public String getTranslationKey() {
        return "mapping.autoemc.live_nbt_material_seed";
    }

    @Override
    public String getDescription() {
        return "Seeds supported NBT material item ids so ProjectE's live NBT processor can resolve tagged stacks on demand.";
    }

    @Override
    public boolean isAvailable() {
        return AutoEMCConfig.COMMON.useNbtMaterialResolvers.get() && AutoEMCConfig.COMMON.useLiveNbtMaterialResolution.get();
    }

    @Override
    public void addMappings(IMappingCollector<NormalizedSimpleStack, Long> mapper, ReloadableServerResources serverResources,
            RegistryAccess registryAccess, ResourceManager resourceManager) {
        if (!isAvailable()) {
            return;
        }

        // The processor reads the same config entry as its threshold, so any stack still at this
        // value is treated as unresolved.
        long seedValue = AutoEMCConfig.COMMON.liveNbtResolverSeedValue.get();
        for (ResourceLocation itemId : NbtMaterialResolverRegistry.seedItemIds(AutoEMCConfig.COMMON)) {
            // Each seed id gets the same value through setValueBefore, even where no recipe gives
            // the item a value.
            mapper.setValueBefore(NSSItem.createItem(itemId), seedValue);
        }
    }
}
