// Stand-in for Minecraft 1.21.1's ItemStack: an item, a count and the components set on it.
package net.minecraft.world.item;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final DataComponentPatch.Builder components = DataComponentPatch.builder();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public Stream<TagKey<Item>> getTags() {
        return BuiltInRegistries.ITEM.getTags(getItem());
    }

    public Rarity getRarity() {
        // Uses the item's rarity only, while the game reads the stack's rarity component and
        // raises it when enchanted.
        return getItem().getRarity();
    }

    public int getMaxStackSize() {
        return getItem().getMaxStackSize();
    }

    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public <T> T get(DataComponentType<T> type) {
        // Sees only components set on this stack, while the game's stack also sees its item's
        // defaults.
        return getComponentsPatch().get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.set(type, value);
    }

    public DataComponentPatch getComponentsPatch() {
        return components.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Object> entry : patch.entries().entrySet()) {
            components.set((DataComponentType) entry.getKey(), entry.getValue());
        }
    }
}
