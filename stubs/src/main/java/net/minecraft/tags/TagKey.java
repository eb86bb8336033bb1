// Stand-in for Minecraft 1.21.1's TagKey.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * This lacks the real registry component.
 */
public record TagKey<T>(ResourceLocation location) {
}
