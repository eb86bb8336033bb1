// Stand-in for ProjectE 1.21.1's NSSItem: the mapping node of an item id.
package moze_intel.projecte.api.nss;

import net.minecraft.resources.ResourceLocation;

public record NSSItem(ResourceLocation id) implements NormalizedSimpleStack {
    public static NSSItem createItem(ResourceLocation id) {
        return new NSSItem(id);
    }
}
