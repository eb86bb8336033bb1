/*
 * Collects the conversions from one mapper run, drops nulls, and hands the registry the live list
 * rather than a copy.
 */
package com.cyvelor.autoemc.mapper;

import java.util.ArrayList;
import java.util.List;

public final class ConversionSink {
	private final List<EmcConversion> conversions = new ArrayList<>();

	public void add(EmcConversion conversion) {
		if (conversion != null) {
			this.conversions.add(conversion);
		}
	}

	public List<EmcConversion> conversions() {
		return this.conversions;
	}
}
