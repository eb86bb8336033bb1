/*
 * Runs each registered mapper and merges their conversions into one list in registration order. A
 * global switch turns the whole framework off; each mapper is then gated by isApplicable and
 * isEnabled.
 */
package com.cyvelor.autoemc.mapper;

import com.cyvelor.autoemc.AutoEMC;
import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.logging.AutoEMCFileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EmcMapperRegistry {
	private static final List<EmcMapper> MAPPERS = Arrays.asList(
			new BundledProjectEMappingMapper());

	private EmcMapperRegistry() {
	}

	public static List<EmcConversion> collect(AutoEMCConfig.Common config) {
		List<EmcConversion> result = new ArrayList<>();
		if (!config.useMapperFramework.get()) {
			return result;
		}
		for (EmcMapper mapper : MAPPERS) {
			if (!mapper.isApplicable() || !mapper.isEnabled(config)) {
				continue;
			}
			// Each mapper gets a fresh sink, and addAll runs only after collection finishes. A
			// mapper that throws therefore loses all of its own conversions, while results from
			// earlier mappers stay in the list.
			ConversionSink sink = new ConversionSink();
			try {
				mapper.collectConversions(sink);
				result.addAll(sink.conversions());
				AutoEMCFileLogger.info("[AutoEMC] Mapper " + mapper.id()
						+ " collected " + sink.conversions().size() + " conversion(s).");
			} catch (RuntimeException error) {
				AutoEMC.LOGGER.warn("AutoEMC: mapper {} failed.", mapper.id(), error);
				AutoEMCFileLogger.warn("Mapper " + mapper.id() + " failed after "
						+ error.getClass().getSimpleName() + ".");
			}
		}
		return result;
	}
}
