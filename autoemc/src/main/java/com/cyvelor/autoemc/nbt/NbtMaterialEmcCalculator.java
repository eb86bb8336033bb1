/*
 * Turns a material resolution into an EMC value. It looks up the material's base value in the
 * tagFallbackMaterials list, multiplies it by the resolution's multiplier, rounds the result and
 * raises it to at least minimumEmc. An unknown material, or a base value of zero or less, gives
 * null rather than a number.
 */
package com.cyvelor.autoemc.nbt;

import com.cyvelor.autoemc.AutoEMC;
import com.cyvelor.autoemc.config.AutoEMCConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NbtMaterialEmcCalculator {
	private NbtMaterialEmcCalculator() {
	}

	public static Long valueFor(NbtMaterialResolution resolution,
			AutoEMCConfig.Common config) {
		if (resolution == null) {
			return null;
		}
		Long materialValue = parseLongMap(config.tagFallbackMaterials.get()).get(
				normalizeMaterialName(resolution.material()));
		if (materialValue == null || materialValue <= 0L) {
			return null;
		}
		// With "iron=256" and a multiplier of 512, the value is 256 × 512 = 131072; a product such
		// as 10 × 0.25 = 2.5 rounds to 3 before the minimum is applied.
		return Math.max(config.minimumEmc.get(),
				Math.round(materialValue * resolution.multiplier()));
	}

	private static String normalizeMaterialName(String raw) {
		String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
		if (value.startsWith("raw_")) {
			value = value.substring("raw_".length());
		}
		return value;
	}

	/**
	 * The map is rebuilt on every call, with lowercased keys; a duplicate key keeps its last
	 * value, and malformed entries are skipped.
	 */
	private static Map<String, Long> parseLongMap(List<? extends String> entries) {
		Map<String, Long> map = new HashMap<>();
		for (String entry : entries) {
			int separator = entry == null ? -1 : entry.indexOf('=');
			if (separator <= 0 || separator >= entry.length() - 1) {
				continue;
			}
			String key = entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
			try {
				map.put(key, Long.parseLong(entry.substring(separator + 1).trim()));
			} catch (NumberFormatException ignored) {
				AutoEMC.LOGGER.warn("AutoEMC: ignored invalid material value '{}'.", entry);
			}
		}
		return map;
	}
}
