/*
 * Tests of NBT material pricing. NbtMaterialResolverRegistry.resolve reads the string Id in a
 * singularity stack's custom data and names a material. NbtMaterialEmcCalculator.valueFor turns
 * that material into its value times the configured multiplier. ProjectELiveNbtMaterialProcessor
 * applies the same pricing when ProjectE recalculates a stack. The tests change the shared
 * AutoEMCConfig.COMMON, so each test instance saves the originals and restores them after every
 * test.
 */
package com.cyvelor.autoemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.nbt.NbtMaterialEmcCalculator;
import com.cyvelor.autoemc.nbt.NbtMaterialResolution;
import com.cyvelor.autoemc.nbt.NbtMaterialResolverRegistry;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Avaritia singularities priced by the material named in their custom data. */
class NbtMaterialTest {
    private static final AutoEMCConfig.Common CONFIG = AutoEMCConfig.COMMON;
    /**
     * Both items are added to the global item registry when the class loads. neutron_pile shares
     * the namespace, so it checks that resolution depends on the exact item.
     */
    private static final Item SINGULARITY = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("avaritia", "singularity"), new Item(Rarity.EPIC, 64, 0));
    private static final Item OTHER = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("avaritia", "neutron_pile"), new Item(Rarity.EPIC, 64, 0));
    // iron=256 in tagFallbackMaterials times avaritia_singularity=512.0 in nbtMaterialMultipliers
    private static final long IRON_SINGULARITY = 256L * 512L;

    /**
     * JUnit creates a new instance for each test, so these values are saved before that test
     * changes anything.
     */
    private final boolean resolvers = CONFIG.useNbtMaterialResolvers.get();
    private final boolean live = CONFIG.useLiveNbtMaterialResolution.get();
    private final List<? extends String> multipliers = CONFIG.nbtMaterialMultipliers.get();

    @AfterEach
    void restoreConfig() {
        CONFIG.useNbtMaterialResolvers.set(resolvers);
        CONFIG.useLiveNbtMaterialResolution.set(live);
        CONFIG.nbtMaterialMultipliers.set(multipliers);
    }

    @Test
    void singularityIsWorthItsMaterialTimesTheMultiplier() {
        // A bare name, a namespaced id, a c: tag and a raw_ form all resolve to the same material,
        // iron.
        for (String id : List.of("iron", "minecraft:iron", "c:ingots/iron", "raw_iron")) {
            assertEquals("iron", NbtMaterialResolverRegistry.resolve(singularity(id), CONFIG).material(), id);
            assertEquals(IRON_SINGULARITY, value(singularity(id)), id);
        }
        // An unknown material still resolves, but it has no value, so valueFor returns null.
        NbtMaterialResolution unknown = NbtMaterialResolverRegistry.resolve(singularity("no_such_material"), CONFIG);
        assertNotNull(unknown);
        assertNull(NbtMaterialEmcCalculator.valueFor(unknown, CONFIG));
    }

    @Test
    void onlyStringIdsOnSingularitiesResolve() {
        // A singularity with no custom data does not resolve.
        assertNull(NbtMaterialResolverRegistry.resolve(new ItemStack(SINGULARITY), CONFIG));
        ItemStack numericId = new ItemStack(SINGULARITY);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", 5);
        numericId.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // A numeric Id does not resolve; only a string Id does.
        assertNull(NbtMaterialResolverRegistry.resolve(numericId, CONFIG));
        assertNull(NbtMaterialResolverRegistry.resolve(withId(new ItemStack(OTHER), "iron"), CONFIG));

        CONFIG.useNbtMaterialResolvers.set(false);
        // Switching the resolvers off blocks even a valid iron singularity.
        assertNull(NbtMaterialResolverRegistry.resolve(singularity("iron"), CONFIG));
    }

    @Test
    void invalidMultiplierFallsBackTo512() {
        // The multiplier cannot be parsed, so 512 is used and the price stays 131072.
        CONFIG.nbtMaterialMultipliers.set(List.of("avaritia_singularity=lots"));
        assertEquals(IRON_SINGULARITY, value(singularity("iron")));
    }

    @Test
    void liveProcessorReplacesOnlyTheSeedValue() {
        ProjectELiveNbtMaterialProcessor processor = new ProjectELiveNbtMaterialProcessor();
        ItemInfo iron = ItemInfo.fromStack(singularity("iron"));
        // liveNbtResolverSeedValue defaults to 1
        assertEquals(IRON_SINGULARITY, processor.recalculateEMC(iron, 1L));
        // Any value other than the seed came from somewhere else and is returned unchanged.
        assertEquals(1000L, processor.recalculateEMC(iron, 1000L));

        CONFIG.useLiveNbtMaterialResolution.set(false);
        // With live resolution off, the seed passes through unchanged.
        assertEquals(1L, processor.recalculateEMC(iron, 1L));
    }

    /**
     * Chains the two steps the scanner uses: resolve the material, then price it.
     */
    private static Long value(ItemStack stack) {
        return NbtMaterialEmcCalculator.valueFor(NbtMaterialResolverRegistry.resolve(stack, CONFIG), CONFIG);
    }

    private static ItemStack singularity(String material) {
        return withId(new ItemStack(SINGULARITY), material);
    }

    /**
     * Stores the material as a string Id tag in the stack's custom data, the form the resolver
     * reads.
     */
    private static ItemStack withId(ItemStack stack, String material) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", material);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }
}
