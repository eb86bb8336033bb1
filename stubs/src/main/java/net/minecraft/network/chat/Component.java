// Stand-in for Minecraft 1.21.1's chat Component: text with siblings.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and its siblings. */
    String getString();
}
