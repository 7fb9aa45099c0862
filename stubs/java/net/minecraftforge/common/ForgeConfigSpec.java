// Stand-in for Forge 47's ForgeConfigSpec, not the real class: each value keeps its default, is clamped to its
// range, and can be set by the host.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Map.copyOf(values);
    }

    /** Host: the value at a dotted path such as "stage.countdownTicks". */
    public ConfigValue<?> value(String path) { return values.get(path); }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String comment) { return this; }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, value -> Math.max(min, Math.min(max, value))));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, value -> Math.max(min, Math.min(max, value))));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed config section: " + path);
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            values.put(String.join(".", full), value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final UnaryOperator<T> range;
        private T value;

        ConfigValue(T defaultValue, UnaryOperator<T> range) {
            this.defaultValue = defaultValue;
            this.range = range;
            this.value = defaultValue;
        }

        public T get() { return value; }

        public void set(T newValue) { value = range.apply(newValue); }

        public T getDefault() { return defaultValue; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, UnaryOperator<Integer> range) { super(defaultValue, range); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, UnaryOperator<Double> range) { super(defaultValue, range); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue, UnaryOperator.identity()); }
    }
}
