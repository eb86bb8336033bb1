// Stand-in for Minecraft 1.21.1's CompoundTag: string and int entries, printed as SNBT.
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;

public class CompoundTag implements Tag {
    private final Map<String, Object> entries = new TreeMap<>();

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public void putInt(String key, int value) {
        entries.put(key, value);
    }

    public String getString(String key) {
        return entries.get(key) instanceof String value ? value : "";
    }

    public int getInt(String key) {
        return entries.get(key) instanceof Number value ? value.intValue() : 0;
    }

    public boolean contains(String key, int type) {
        Object value = entries.get(key);
        return switch (type) {
            case TAG_STRING -> value instanceof String;
            case TAG_ANY_NUMERIC -> value instanceof Number;
            // Any other type id gives false here, while the game checks every tag type.
            default -> false;
        };
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.entries.putAll(entries);
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(entry.getKey().matches("[A-Za-z0-9._+-]+") ? entry.getKey() : quote(entry.getKey())).append(':');
            text.append(entry.getValue() instanceof String value ? quote(value) : entry.getValue());
        }
        return text.append('}').toString();
    }

    private static String quote(String value) {
        // Always uses double quotes with escapes here, while the game switches to single quotes
        // when the text holds a double quote.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
