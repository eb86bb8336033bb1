// Stand-in for Minecraft 1.21.1's ResourceManager: only passed along, never read.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
