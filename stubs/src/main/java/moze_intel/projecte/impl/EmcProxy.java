// Stand-in for ProjectE 1.21.1's EMC mapping and its IEMCProxy (found with ServiceLoader). The values are the
// pack's ProjectE values, then what each available @EMCMapper class sets, then the entries of
// config/ProjectE/custom_emc.json; they are computed when the server starts and on /reload.
package moze_intel.projecte.impl;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.components.DataComponentProcessor;
import moze_intel.projecte.api.components.IDataComponentProcessor;
import moze_intel.projecte.api.mapper.EMCMapper;
import moze_intel.projecte.api.mapper.IEMCMapper;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.api.proxy.IEMCProxy;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Values here are only the pack's, each available mapper's and custom_emc.json entries, taken as
 * given; ProjectE itself also works out values for items from the recipes that make them.
 */
public final class EmcProxy implements IEMCProxy {
    private static final Map<String, Long> VALUES = new HashMap<>();
    private static final List<IDataComponentProcessor> PROCESSORS = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static void map(Map<String, Long> packValues, RegistryAccess registryAccess) throws ReflectiveOperationException {
        VALUES.clear();
        VALUES.putAll(packValues);
        List<Class<?>> mappers = new ArrayList<>(ModLoader.annotatedClasses(EMCMapper.class));
        mappers.sort(Comparator.comparingInt(type -> -type.getAnnotation(EMCMapper.class).priority()));
        for (Class<?> type : mappers) {
            IEMCMapper<NormalizedSimpleStack, Long> mapper =
                    (IEMCMapper<NormalizedSimpleStack, Long>) type.getConstructor().newInstance();
            if (mapper.isAvailable()) {
                // The server hands ProjectE no reloadable resources or resource manager of its own.
                mapper.addMappings((stack, value) -> {
                    if (stack instanceof NSSItem item) {
                        VALUES.put(item.id().toString(), value);
                    }
                }, null, registryAccess, null);
            }
        }
        readCustomEmc();

        List<Class<?>> processors = new ArrayList<>(ModLoader.annotatedClasses(DataComponentProcessor.class));
        processors.sort(Comparator.comparingInt(type -> -type.getAnnotation(DataComponentProcessor.class).priority()));
        PROCESSORS.clear();
        for (Class<?> type : processors) {
            PROCESSORS.add((IDataComponentProcessor) type.getConstructor().newInstance());
        }
        System.out.println("[ProjectE] Mapped EMC values for " + VALUES.size() + " items");
    }

    private static void readCustomEmc() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("ProjectE").resolve("custom_emc.json");
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                JsonElement id = entry.has("id") ? entry.get("id") : entry.get("item");
                if (id != null && entry.has("emc")) {
                    VALUES.put(id.getAsString(), entry.get("emc").getAsLong());
                }
            }
        } catch (IOException | RuntimeException error) {
            System.out.println("[ProjectE] Could not read custom_emc.json: " + error);
        }
    }

    /**
     * The exact value of the item, or of the item with the data that processors keep; else, for an item with
     * modified data, the item's own value passed through each available processor; else 0.
     */
    @Override
    public long getValue(ItemInfo info) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(info.getItem());
        if (id == null) {
            return 0L;
        }
        long value = VALUES.getOrDefault(id.toString(), 0L);
        if (!info.hasModifiedData()) {
            return value;
        }
        DataComponentPatch.Builder kept = DataComponentPatch.builder();
        for (IDataComponentProcessor processor : PROCESSORS) {
            if (processor.isAvailable() && processor.hasPersistentComponents() && processor.usePersistentComponents()) {
                processor.collectPersistentComponents(info, kept);
            }
        }
        CustomData data = kept.build().get(DataComponents.CUSTOM_DATA);
        if (data != null && VALUES.containsKey(id + data.toString())) {
            return VALUES.get(id + data.toString());
        }
        for (IDataComponentProcessor processor : PROCESSORS) {
            if (value > 0L && processor.isAvailable()) {
                value = processor.recalculateEMC(info, value);
            }
        }
        return value;
    }
}
