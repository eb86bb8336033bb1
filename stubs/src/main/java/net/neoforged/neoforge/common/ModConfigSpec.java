// Stand-in for NeoForge's ModConfigSpec: each value's path, comment, default and range. Loading reads the TOML
// file with night-config, corrects a missing or invalid value to its default and writes the file back.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            if (Files.exists(file)) {
                config.load();
            }
            for (ConfigValue<?> value : values) {
                // A value of the wrong type or outside its range is replaced by the default here,
                // whereas NeoForge clamps an out-of-range number to the nearer bound.
                if (!value.accept(config.get(value.path))) {
                    config.set(value.path, value.defaultValue);
                }
                config.setComment(value.path, value.comment);
            }
            sectionComments.forEach(config::setComment);
            config.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            currentPath.add(section);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, takeComment(range(min, max)), min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue, takeComment(range(min, max)), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, takeComment(range(min, max)), min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(name), defaultValue, takeComment(null),
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)
                            ? new ArrayList<>((List<? extends T>) list) : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private String takeComment(String range) {
            String comment = pendingComment;
            pendingComment = null;
            if (range == null) {
                return comment;
            }
            return comment == null ? range : comment + "\n" + range;
        }

        private static String range(Object min, Object max) {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
            this.value = defaultValue;
        }

        /** Takes the file's value when it is valid; else the default. */
        private boolean accept(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read == null ? defaultValue : read;
            return read != null;
        }

        /**
         * Before load has run, this returns the default, whereas NeoForge throws when a value is
         * read before its config is loaded.
         */
        public T get() {
            return value;
        }

        /**
         * In this stub, set changes only the in-memory value and never reaches the file, and a
         * later load overwrites it with the file's value; in NeoForge, set writes into the loaded
         * config.
         */
        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean value ? value : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> raw instanceof Integer || raw instanceof Long
                    ? inRange(((Number) raw).longValue(), min, max) ? ((Number) raw).intValue() : null : null);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, String comment, long min, long max) {
            super(path, defaultValue, comment, raw -> raw instanceof Integer || raw instanceof Long
                    ? inRange(((Number) raw).longValue(), min, max) ? ((Number) raw).longValue() : null : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max ? number.doubleValue() : null);
        }
    }

    private static boolean inRange(long value, long min, long max) {
        return value >= min && value <= max;
    }
}
