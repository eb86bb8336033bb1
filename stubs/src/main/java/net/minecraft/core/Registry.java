// Stand-in for Minecraft 1.21.1's registry: ids, values in registration order, and the values' tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<T, List<TagKey<T>>> tags = new IdentityHashMap<>();

    public T register(ResourceLocation id, T value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public void addTag(T value, TagKey<T> tag) {
        tags.computeIfAbsent(value, ignored -> new ArrayList<>()).add(tag);
    }

    public Stream<TagKey<T>> getTags(T value) {
        return tags.getOrDefault(value, List.of()).stream();
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    /**
     * An unknown id gives null here, while the game's item registry is a defaulted one that gives
     * air.
     */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
