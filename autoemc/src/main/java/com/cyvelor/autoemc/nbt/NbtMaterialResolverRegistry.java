/*
 * Resolves an item stack to a material by asking a fixed, ordered list of NBT material resolvers
 * and returning the first non-null answer. It also gathers the resolvers' seed item IDs, owned
 * item IDs and synthesized stacks. Every public method first checks the useNbtMaterialResolvers
 * flag and then skips each resolver that reports not applicable or not enabled, so a cleared flag
 * gives null or an empty collection without calling any resolver. In resolve and synthesizeStacks,
 * a RuntimeException from one resolver is logged and the loop goes on to the next; seedItemIds and
 * ownedItemIds do not catch.
 */
package com.cyvelor.autoemc.nbt;

import com.cyvelor.autoemc.AutoEMC;
import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.logging.AutoEMCFileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class NbtMaterialResolverRegistry {
    /**
     * List order matters: resolve returns the first match, so an earlier resolver wins over a
     * later one for the same stack. Arrays.asList gives a fixed-size list.
     */
    private static final List<NbtMaterialResolver> RESOLVERS = Arrays.asList(
            new AvaritiaSingularityResolver());

    private NbtMaterialResolverRegistry() {
    }

    /**
     * Same as the three-argument form with logMatches set, so each successful match is written to
     * the file log.
     */
    public static NbtMaterialResolution resolve(ItemStack stack, AutoEMCConfig.Common config) {
        return resolve(stack, config, true);
    }

    /**
     * Returns null when the flag is off, when no active resolver matches, or when every resolver
     * that was tried threw. logMatches only controls the info line on a match.
     */
    public static NbtMaterialResolution resolve(ItemStack stack, AutoEMCConfig.Common config,
                                                boolean logMatches) {
        if (!config.useNbtMaterialResolvers.get()) {
            return null;
        }
        for (NbtMaterialResolver resolver : RESOLVERS) {
            if (!resolver.isApplicable() || !resolver.isEnabled(config)) {
                continue;
            }
            try {
                NbtMaterialResolution resolution = resolver.resolve(stack);
                if (resolution != null) {
                    if (logMatches) {
                        AutoEMCFileLogger.info("[AutoEMC] NBT material resolver " + resolver.id()
                                + " matched " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                                + " as " + resolution.material() + ".");
                    }
                    return resolution;
                }
            } catch (RuntimeException error) {
                AutoEMC.LOGGER.warn("AutoEMC: NBT material resolver {} failed.",
                        resolver.id(), error);
                AutoEMCFileLogger.warn("NBT material resolver " + resolver.id()
                        + " failed after " + error.getClass().getSimpleName() + ".");
            }
        }
        return null;
    }

    /**
     * Concatenates in list order, so an ID offered by two resolvers appears twice in the result.
     */
    public static List<ResourceLocation> seedItemIds(AutoEMCConfig.Common config) {
        List<ResourceLocation> result = new ArrayList<>();
        if (!config.useNbtMaterialResolvers.get()) {
            return result;
        }
        for (NbtMaterialResolver resolver : RESOLVERS) {
            if (resolver.isApplicable() && resolver.isEnabled(config)) {
                result.addAll(resolver.seedItemIds());
            }
        }
        return result;
    }

    /**
     * Same filtering as seedItemIds, but collected into a HashSet, so duplicates collapse and
     * order is not kept.
     */
    public static Set<ResourceLocation> ownedItemIds(AutoEMCConfig.Common config) {
        Set<ResourceLocation> result = new HashSet<>();
        if (!config.useNbtMaterialResolvers.get()) {
            return result;
        }
        for (NbtMaterialResolver resolver : RESOLVERS) {
            if (resolver.isApplicable() && resolver.isEnabled(config)) {
                result.addAll(resolver.ownedItemIds());
            }
        }
        return result;
    }

    /**
     * Unlike resolve, this does not stop at the first result: stacks from every active resolver
     * are appended. A null itemId returns an empty list before any resolver runs.
     */
    public static List<ItemStack> synthesizeStacks(ResourceLocation itemId,
                                                   AutoEMCConfig.Common config) {
        List<ItemStack> result = new ArrayList<>();
        if (!config.useNbtMaterialResolvers.get() || itemId == null) {
            return result;
        }
        for (NbtMaterialResolver resolver : RESOLVERS) {
            if (!resolver.isApplicable() || !resolver.isEnabled(config)) {
                continue;
            }
            try {
                List<ItemStack> stacks = resolver.synthesizeStacks(itemId, config);
                // Null or empty results add nothing and are not logged, so the NBT-SYNTHESIZED
                // line appears only for resolvers that produced stacks.
                if (stacks != null && !stacks.isEmpty()) {
                    result.addAll(stacks);
                    AutoEMCFileLogger.info("[AutoEMC] NBT-SYNTHESIZED resolver="
                            + resolver.id() + " item=" + itemId + " count=" + stacks.size() + ".");
                }
            } catch (RuntimeException error) {
                AutoEMC.LOGGER.warn("AutoEMC: NBT material resolver {} could not synthesize stacks.",
                        resolver.id(), error);
                AutoEMCFileLogger.warn("NBT material resolver " + resolver.id()
                        + " could not synthesize stacks after " + error.getClass().getSimpleName() + ".");
            }
        }
        return result;
    }
}
