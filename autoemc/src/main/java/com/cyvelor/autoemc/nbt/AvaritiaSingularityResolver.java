/*
 * Lets Avaritia singularities, which share one item id and differ only by a custom-data "Id"
 * string, resolve to a material. synthesizeStacks builds one singularity stack per enabled JSON
 * definition in config/avaritia/singularities and writes the material into custom data. resolve
 * later reads that string back from any singularity stack, normalizes it and pairs it with a
 * configured multiplier. NbtMaterialEmcCalculator then turns that pair into an EMC value. A
 * failure in one file is logged to the debug log and skipped, so one bad definition does not stop
 * the others.
 */
package com.cyvelor.autoemc.nbt;

import com.cyvelor.autoemc.AutoEMC;
import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.logging.AutoEMCFileLogger;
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

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.FMLPaths;

public final class AvaritiaSingularityResolver implements NbtMaterialResolver {
	private static final Gson GSON = new Gson();
	private static final String ID = "avaritia_singularity";
	private static final ResourceLocation SINGULARITY_ID =
			ResourceLocation.fromNamespaceAndPath("avaritia", "singularity");

	@Override
	public String id() {
		return ID;
	}

	@Override
	public boolean isApplicable() {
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
		if (!SINGULARITY_ID.equals(itemId)) {
			return Collections.emptyList();
		}
		// An unregistered id returns the registry's default of air, so checking for air as well as
		// null covers the mod being absent.
		Item item = BuiltInRegistries.ITEM.get(SINGULARITY_ID);
		if (item == null || item == Items.AIR) {
			return Collections.emptyList();
		}
		Path directory = FMLPaths.CONFIGDIR.get().resolve("avaritia").resolve("singularities");
		if (!Files.isDirectory(directory)) {
			return Collections.emptyList();
		}
		List<ItemStack> stacks = new ArrayList<>();
		try (Stream<Path> files = Files.list(directory)) {
			// Files are sorted by path, so the synthesized stacks come out in the same order on
			// every run.
			files.filter(path -> path.getFileName() != null
					&& path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
					.sorted()
					.forEach(path -> synthesizeFromFile(path, item, stacks));
		} catch (IOException error) {
			AutoEMCFileLogger.warn("[AutoEMC] NBT-SYNTHESIZED resolver=" + ID
					+ " skipped after " + error.getClass().getSimpleName()
					+ " while reading " + directory + ".");
		}
		return stacks;
	}

	private static void synthesizeFromFile(Path path, Item item, List<ItemStack> stacks) {
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonObject root = GSON.fromJson(reader, JsonObject.class);
			// An absent or null "enabled" counts as true. An object or array value makes
			// getAsBoolean throw, and the catch below then skips the file.
			if (root == null || !isEnabled(root)) {
				return;
			}
			String material = materialId(path, root);
			if (material.isEmpty()) {
				return;
			}
			ItemStack stack = new ItemStack(item);
			// The material is stored under the string key "Id", exactly the key resolve looks for.
			CompoundTag tag = new CompoundTag();
			tag.putString("Id", material);
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			stacks.add(stack);
		} catch (RuntimeException | IOException error) {
			AutoEMCFileLogger.warn("[AutoEMC] NBT-SYNTHESIZED resolver=" + ID
					+ " skipped " + path.getFileName() + " after "
					+ error.getClass().getSimpleName() + ".");
		}
	}

	private static boolean isEnabled(JsonObject root) {
		JsonElement enabled = root.get("enabled");
		return enabled == null || enabled.isJsonNull() || enabled.getAsBoolean();
	}

	/**
	 * The name key wins when it has the prefix. The prefix is matched ignoring case but cut from
	 * the original text, so "singularity.avaritia.Iron" gives "Iron". Otherwise the file name
	 * minus .json is used, so "copper.json" gives "copper". An empty result makes the caller skip
	 * the file.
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
		ResourceLocation itemId = stack == null || stack.isEmpty()
				? null
				: BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (itemId == null || !"avaritia:singularity".equals(itemId.toString())) {
			return null;
		}
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		CompoundTag tag = customData == null ? null : customData.copyTag();
		// Only a string-typed Id counts; missing custom data or a non-string Id leaves the stack
		// unresolved.
		if (tag == null || !tag.contains("Id", Tag.TAG_STRING)) {
			return null;
		}
		String material = normalizeMaterial(tag.getString("Id"));
		if (material.isEmpty()) {
			return null;
		}
		return new NbtMaterialResolution(material, multiplier(configMultipliers()));
	}

	/**
	 * Lowercases the value and drops any namespace, any path prefix and a leading raw_:
	 * "Minecraft:raw_iron" becomes "iron" and "forge:ingots/copper" becomes "copper". A trailing
	 * colon or slash is left in place because nothing follows it.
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
	 * Looks for the first key=value entry whose trimmed, lowercased key equals this resolver's id,
	 * so "avaritia_singularity=256" gives 256.0. Entries with an empty key or value are skipped.
	 * No match gives 512, and so does a matching entry whose number fails to parse, which also
	 * ends the search.
	 */
	private static double multiplier(List<? extends String> entries) {
		for (String entry : entries) {
			int separator = entry == null ? -1 : entry.indexOf('=');
			if (separator <= 0 || separator >= entry.length() - 1) {
				continue;
			}
			String key = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
			if (!ID.equals(key)) {
				continue;
			}
			try {
				return Double.parseDouble(entry.substring(separator + 1).trim());
			} catch (NumberFormatException ignored) {
				AutoEMC.LOGGER.warn("AutoEMC: ignored invalid NBT material multiplier '{}'.",
						entry);
				return 512.0D;
			}
		}
		return 512.0D;
	}

	private static List<? extends String> configMultipliers() {
		// resolve has no config parameter, so the multipliers come from the static common config.
		return AutoEMCConfig.COMMON.nbtMaterialMultipliers.get();
	}
}
