// Stand-in for Minecraft 1.21.1's ServerPlayer: what the player receives is printed with the player's name.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(String name) {
        super(name);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[" + getName() + "] " + message.getString());
    }
}
