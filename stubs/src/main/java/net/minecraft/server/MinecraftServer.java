// Stand-in for Minecraft 1.21.1's dedicated server. It reads a pack (items, tags, recipes, ProjectE's values,
// players and the stacks whose EMC to print), loads the mods, posts the server's events, runs ticks and
// console commands, and prints what players receive.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.impl.EmcProxy;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    /** Ticks run after the start and after each console line: two minutes of game time. */
    private static final int TICKS_PER_STEP = 2400;

    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final RecipeManager recipeManager = new RecipeManager();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands(this);
    private final Map<String, Long> projectEValues = new LinkedHashMap<>();
    private final JsonObject pack;
    private boolean running = true;

    public MinecraftServer(JsonObject pack) {
        this.pack = pack;
        Items.bootstrap();
        for (JsonElement element : array("items")) {
            registerItem(element);
        }
        int index = 0;
        for (JsonElement element : array("recipes")) {
            JsonObject recipe = element.getAsJsonObject();
            // The game takes recipe ids from the data pack file paths, not from the order in a
            // list.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("pack", "recipe_" + index++);
            recipeManager.add(new RecipeHolder<>(id, switch (recipe.get("type").getAsString()) {
                case "smithing_transform" -> new SmithingTransformRecipe(ingredient(recipe, "template"),
                        ingredient(recipe, "base"), ingredient(recipe, "addition"), result(recipe));
                case "smithing_trim" -> new SmithingTrimRecipe(ingredient(recipe, "template"),
                        ingredient(recipe, "base"), ingredient(recipe, "addition"));
                default -> new CraftingRecipe(result(recipe), ingredients(recipe));
            }));
        }
        if (pack.has("projecte")) {
            for (Map.Entry<String, JsonElement> entry : pack.getAsJsonObject("projecte").entrySet()) {
                projectEValues.put(entry.getKey(), entry.getValue().getAsLong());
            }
        }
    }

    private JsonArray array(String name) {
        return pack.has(name) ? pack.getAsJsonArray(name) : new JsonArray();
    }

    // An item is its id, or an object with id, rarity, maxStackSize, maxDamage and tags.
    private static void registerItem(JsonElement element) {
        JsonObject item = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        ResourceLocation id = ResourceLocation.tryParse(element.isJsonObject() ? item.get("id").getAsString() : element.getAsString());
        Item registered = BuiltInRegistries.ITEM.get(id);
        if (registered == null) {
            Rarity rarity = item.has("rarity") ? Rarity.valueOf(item.get("rarity").getAsString().toUpperCase(Locale.ROOT)) : Rarity.COMMON;
            int maxStackSize = item.has("maxStackSize") ? item.get("maxStackSize").getAsInt() : 64;
            int maxDamage = item.has("maxDamage") ? item.get("maxDamage").getAsInt() : 0;
            // The game freezes its item registry after startup, so it accepts no late items as
            // this one does.
            registered = BuiltInRegistries.ITEM.register(id, new Item(rarity, maxStackSize, maxDamage));
        }
        if (item.has("tags")) {
            for (JsonElement tag : item.getAsJsonArray("tags")) {
                BuiltInRegistries.ITEM.addTag(registered, new TagKey<>(ResourceLocation.tryParse(tag.getAsString())));
            }
        }
    }

    private static ItemStack result(JsonObject recipe) {
        int count = recipe.has("count") ? recipe.get("count").getAsInt() : 1;
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(recipe.get("result").getAsString())), count);
    }

    private static List<Ingredient> ingredients(JsonObject recipe) {
        List<Ingredient> ingredients = new ArrayList<>();
        for (JsonElement ingredient : recipe.getAsJsonArray("ingredients")) {
            ingredients.add(ingredient(ingredient.getAsString()));
        }
        return ingredients;
    }

    private static Ingredient ingredient(JsonObject recipe, String name) {
        return ingredient(recipe.get(name).getAsString());
    }

    // "" is an empty slot, "#namespace:path" a tag, anything else an item id.
    private static Ingredient ingredient(String text) {
        if (text.isEmpty()) {
            return Ingredient.EMPTY;
        }
        if (text.startsWith("#")) {
            return Ingredient.of(ResourceLocation.tryParse(text.substring(1)));
        }
        return Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(text)));
    }

    public void start() throws ReflectiveOperationException {
        ModLoader.loadMods();
        reloadResources();
        // Posted once at start here; in the game it is posted whenever the command tree is built
        // again, including on reload.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        for (JsonElement name : array("players")) {
            ServerPlayer player = new ServerPlayer(name.getAsString());
            playerList.getPlayers().add(player);
            System.out.println("[Server] " + player.getName() + " joined the game");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        runTicks();
    }

    /** Runs a console command (permission level 4), then the ticks after it. */
    public void runConsoleCommand(String line) {
        commands.performPrefixedCommand(createCommandSourceStack(), line);
        runTicks();
    }

    private void runTicks() {
        // Ticks run back to back with no waiting here, while the game spaces them to twenty a
        // second.
        for (int tick = 0; tick < TICKS_PER_STEP && running; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        }
    }

    /** What /reload does here: ProjectE maps its EMC values again. */
    public void reloadResources() {
        try {
            // The game's reloadResources takes the selected packs, reloads data packs, recipes and
            // tags asynchronously and returns a future; here nothing but this mapping runs,
            // synchronously.
            EmcProxy.map(projectEValues, registryAccess);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("ProjectE could not map EMC values", error);
        }
    }

    /** Prints the ProjectE value of each of the pack's stacks, as a tooltip would show it, and stops. */
    public void stop() {
        // The game's stop saves and closes its worlds and disconnects players; none of that
        // happens here.
        EmcProxy proxy = new EmcProxy();
        for (JsonElement element : array("stacks")) {
            JsonObject stackJson = element.getAsJsonObject();
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(stackJson.get("item").getAsString())));
            String label = stackJson.get("item").getAsString();
            if (stackJson.has("customData")) {
                CompoundTag tag = new CompoundTag();
                for (Map.Entry<String, JsonElement> entry : stackJson.getAsJsonObject("customData").entrySet()) {
                    if (entry.getValue().getAsJsonPrimitive().isNumber()) {
                        tag.putInt(entry.getKey(), entry.getValue().getAsInt());
                    } else {
                        tag.putString(entry.getKey(), entry.getValue().getAsString());
                    }
                }
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                label += tag;
            }
            System.out.println("[ProjectE] EMC " + label + " = " + proxy.getValue(ItemInfo.fromStack(stack)));
        }
        System.out.println("[Server] Stopped");
    }

    public void halt() {
        // Here this only ends the current tick loop; the game's halt takes a flag and stops the
        // server thread, waiting for it when asked.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", Commands.LEVEL_OWNERS);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
