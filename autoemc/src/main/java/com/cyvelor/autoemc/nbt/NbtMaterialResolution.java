/*
 * Immutable pair of a material name and the multiplier applied to that material's base EMC value.
 */
package com.cyvelor.autoemc.nbt;

public final class NbtMaterialResolution {
	private final String material;
	private final double multiplier;

	public NbtMaterialResolution(String material, double multiplier) {
		this.material = material;
		this.multiplier = multiplier;
	}

	public String material() {
		return this.material;
	}

	public double multiplier() {
		return this.multiplier;
	}
}
