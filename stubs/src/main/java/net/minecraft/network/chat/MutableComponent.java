// Stand-in for Minecraft 1.21.1's MutableComponent; styles are accepted and not shown.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        // Ignores formats; Minecraft applies them to the style.
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(text);
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }
}
