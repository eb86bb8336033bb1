// Stand-in for Minecraft 1.21.1's ReloadableServerResources: only passed along, never read.
package net.minecraft.server;

public class ReloadableServerResources {
}
