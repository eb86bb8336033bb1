// Stand-in for ProjectE 1.21.1's ItemInfo: an item with the data components set on its stack.
package moze_intel.projecte.api;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * No equals or hashCode here, so two infos of one item and patch are unequal, unlike ProjectE's
 * ItemInfo.
 */
public final class ItemInfo {
    private final Item item;
    private final DataComponentPatch componentsPatch;

    private ItemInfo(Item item, DataComponentPatch componentsPatch) {
        this.item = item;
        this.componentsPatch = componentsPatch;
    }

    public static ItemInfo fromStack(ItemStack stack) {
        return new ItemInfo(stack.getItem(), stack.getComponentsPatch());
    }

    public Item getItem() {
        return item;
    }

    public boolean hasModifiedData() {
        return !componentsPatch.isEmpty();
    }

    public ItemStack createStack() {
        ItemStack stack = new ItemStack(item);
        stack.applyComponents(componentsPatch);
        return stack;
    }
}
