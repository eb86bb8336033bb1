// Stand-in for Minecraft 1.21.1's RegistryAccess: only passed along, never read.
package net.minecraft.core;

public interface RegistryAccess {
}
