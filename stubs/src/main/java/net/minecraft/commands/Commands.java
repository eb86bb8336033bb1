// Stand-in for Minecraft 1.21.1's Commands: the dispatcher with the vanilla reload and stop commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only reload and stop are registered here, while the game's dispatcher holds every vanilla
     * command and its constructor takes a command selection and build context rather than the
     * server.
     */
    public Commands(MinecraftServer server) {
        dispatcher.register(literal("reload").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .executes(context -> {
                    context.getSource().sendSystemMessage(Component.literal("Reloading!"));
                    server.reloadResources();
                    return 1;
                }));
        dispatcher.register(literal("stop").requires(source -> source.hasPermission(LEVEL_OWNERS))
                .executes(context -> {
                    context.getSource().sendSystemMessage(Component.literal("Stopping the server"));
                    server.halt();
                    return 1;
                }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line, with or without its leading slash; a failure is told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException error) {
            source.sendSystemMessage(Component.literal(error.getMessage()));
        }
    }
}
