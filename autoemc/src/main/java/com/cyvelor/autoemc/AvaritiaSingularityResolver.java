/*
 * Builds Avaritia singularity item stacks from JSON definition files and maps such a stack back to
 * a material name with an EMC multiplier. synthesizeStacks reads every ".json" file in
 * config/avaritia/singularities in sorted path order and builds one singularity stack per enabled
 * file, with the material written under the "Id" string tag. resolve reads that same tag,
 * normalizes it, and pairs it with the multiplier configured under the key avaritia_singularity,
 * or 512 when no usable entry exists. A failure in one definition file is logged and skips only
 * that file.
 */
package com.cyvelor.autoemc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public final class AvaritiaSingularityResolver implements NbtMaterialResolver {
    private static final Gson GSON = new Gson();
    private static final String ID = "avaritia_singularity";
    /**
     * Item id used for seeding and synthesis; resolve compares against the same id in its string
     * form instead.
     */
    private static final ResourceLocation SINGULARITY_ID = new ResourceLocation("avaritia", "singularity");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean isApplicable() {
        // Applies whether or not the item exists; synthesizeStacks returns an empty list when the
        // registry lookup finds nothing.
        return true;
    }

    @Override
    public boolean isEnabled(AutoEMCConfig.Common config) {
        return config.useNbtMaterialResolvers.get();
    }

    @Override
    public Set<ResourceLocation> seedItemIds() {
        return Collections.singleton(SINGULARITY_ID);
    }

    @Override
    public List<ItemStack> synthesizeStacks(ResourceLocation itemId, AutoEMCConfig.Common config) {
        // Only the singularity id gets synthesized stacks; any other id yields an empty list.
        if (!SINGULARITY_ID.equals(itemId)) {
            return Collections.emptyList();
        }
        Item singularity = ForgeRegistries.ITEMS.getValue(SINGULARITY_ID);
        // Both a null result and the air item count as absent, so no stack of an unregistered item
        // is ever built.
        if (singularity == null || singularity == Items.AIR) {
            return Collections.emptyList();
        }
        Path directory = FMLPaths.CONFIGDIR.get().resolve("avaritia").resolve("singularities");
        // A missing definitions directory means no stacks, not an error.
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }

        List<ItemStack> stacks = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            // The extension check ignores case, so "Iron.JSON" is read too; sorting keeps the
            // order of the returned stacks stable between runs.
            files.filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted()
                    .forEach(path -> synthesizeFromFile(path, singularity, stacks));
        } catch (IOException error) {
            // Stacks built before the listing failed are still returned.
            AutoEMCFileLogger.warn("[AutoEMC] NBT-SYNTHESIZED resolver=avaritia_singularity skipped after "
                    + error.getClass().getSimpleName() + " while reading " + directory + ".");
        }
        return stacks;
    }

    /**
     * Appends at most one stack per file; parse errors and other runtime exceptions are caught
     * here, so a broken file skips only itself.
     */
    private static void synthesizeFromFile(Path path, Item singularity, List<ItemStack> stacks) {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // An empty file parses to a null root and contributes nothing, as does a definition
            // that is switched off.
            if (root == null || !isEnabled(root)) {
                return;
            }
            String material = materialId(path, root);
            if (material.isEmpty()) {
                return;
            }
            ItemStack stack = new ItemStack(singularity);
            CompoundNBT tag = new CompoundNBT();
            // Stored under "Id", the same key that resolve reads back.
            tag.func_74778_a("Id", material);
            stack.func_77982_d(tag);
            stacks.add(stack);
        } catch (RuntimeException | IOException error) {
            AutoEMCFileLogger.warn("[AutoEMC] NBT-SYNTHESIZED resolver=avaritia_singularity skipped "
                    + path.getFileName() + " after " + error.getClass().getSimpleName() + ".");
        }
    }

    /**
     * A missing or JSON-null "enabled" counts as enabled; any other value goes through
     * getAsBoolean, and an exception it throws skips the file in synthesizeFromFile.
     */
    private static boolean isEnabled(JsonObject root) {
        JsonElement enabled = root.get("enabled");
        return enabled == null || enabled.isJsonNull() || enabled.getAsBoolean();
    }

    /**
     * Example: name "singularity.avaritia.iron" gives "iron"; the prefix match ignores case but
     * the substring keeps it, so "Singularity.Avaritia.Gold" gives "Gold". Otherwise the file name
     * is used without its extension, e.g. "copper.json" gives "copper"; an empty result makes the
     * caller skip the file.
     */
    private static String materialId(Path path, JsonObject root) {
        JsonElement nameElement = root.get("name");
        if (nameElement != null && nameElement.isJsonPrimitive()) {
            String name = nameElement.getAsString();
            String prefix = "singularity.avaritia.";
            if (name != null && name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                String material = name.substring(prefix.length()).trim();
                if (!material.isEmpty()) {
                    return material;
                }
            }
        }

        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return fileName.substring(0, fileName.length() - ".json".length()).trim();
        }
        return "";
    }

    @Override
    public NbtMaterialResolution resolve(ItemStack stack) {
        // A null or empty stack yields a null id, so resolve returns null.
        ResourceLocation itemId = stack == null || stack.func_190926_b() ? null : stack.func_77973_b().getRegistryName();
        if (itemId == null || !"avaritia:singularity".equals(itemId.toString())) {
            return null;
        }

        CompoundNBT tag = stack.func_77978_p();
        // 8 is the NBT string tag type
        if (tag == null || !tag.func_150297_b("Id", 8)) {
            return null;
        }

        // The raw tag is normalized before use, so ids written in other forms reach the same
        // material name.
        String material = normalizeMaterial(tag.func_74779_i("Id"));
        if (material.isEmpty()) {
            return null;
        }
        // The multiplier is read from the current config on every call.
        return new NbtMaterialResolution(material, multiplier(configMultipliers()));
    }

    /**
     * Example: " Minecraft:Ores/Raw_Iron " is lowercased and trimmed, cut after the colon to
     * "ores/raw_iron", after the last slash to "raw_iron", then stripped to "iron". A colon or
     * slash at the very end is left in place, so "iron:" stays "iron:".
     */
    private static String normalizeMaterial(String raw) {
        String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
        int colon = value.indexOf(':');
        if (colon >= 0 && colon < value.length() - 1) {
            value = value.substring(colon + 1);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0 && slash < value.length() - 1) {
            value = value.substring(slash + 1);
        }
        if (value.startsWith("raw_")) {
            value = value.substring("raw_".length());
        }
        return value;
    }

    /**
     * The first entry whose trimmed, lowercased key is avaritia_singularity decides; e.g.
     * "Avaritia_Singularity = 256" gives 256.0. An unparsable value is logged and ends the search,
     * so the default is used rather than any later entry.
     */
    private static double multiplier(List<? extends String> entries) {
        for (String entry : entries) {
            int separator = entry == null ? -1 : entry.indexOf('=');
            // A separator at index 0 or -1 means an empty key or no '='; at the last index it
            // means an empty value. Either way the entry is skipped.
            if (separator <= 0 || separator >= entry.length() - 1) {
                continue;
            }
            String key = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            if (!"avaritia_singularity".equals(key)) {
                continue;
            }
            try {
                return Double.parseDouble(entry.substring(separator + 1).trim());
            } catch (NumberFormatException ignored) {
                AutoEMC.LOGGER.warn("AutoEMC: ignored invalid NBT material multiplier '{}'.", entry);
                break;
            }
        }
        // Default multiplier when no valid entry is found.
        return 512.0D;
    }

    private static List<? extends String> configMultipliers() {
        return AutoEMCConfig.COMMON.nbtMaterialMultipliers.get();
    }
}
