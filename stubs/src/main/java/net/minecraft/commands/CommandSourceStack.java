// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, and with which permission level.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, String name, int permissionLevel) {
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Here the message is only printed with the source's name; the game delivers it to the source
     * itself, such as a player's chat.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[" + name + "] " + message.getString());
    }
}
