// Stand-in for Minecraft 1.21.1's DataComponentPatch: the components a stack sets on top of its item's.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<DataComponentType<?>, Object> components;

    private DataComponentPatch(Map<DataComponentType<?>, Object> components) {
        this.components = components;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public Map<DataComponentType<?>, Object> entries() {
        return components;
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public <T> void set(DataComponentType<T> type, T value) {
            components.put(type, value);
        }

        public DataComponentPatch build() {
            return components.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(components));
        }
    }
}
