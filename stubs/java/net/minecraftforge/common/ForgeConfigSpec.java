// Stand-in for Forge 47's ForgeConfigSpec, not the real class: each value keeps its default, is clamped to its
// range, and can be set by the host.
package net.minecraftforge.common;

import java.util.function.UnaryOperator;

public class ForgeConfigSpec {
    private ForgeConfigSpec() {}

    public static class Builder {
        private int depth;

        public Builder comment(String comment) { return this; }

        public Builder push(String name) {
            depth++;
            return this;
        }

        public Builder pop() {
            depth--;
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return new IntValue(defaultValue, value -> Math.max(min, Math.min(max, value)));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return new DoubleValue(defaultValue, value -> Math.max(min, Math.min(max, value)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return new BooleanValue(defaultValue);
        }

        public ForgeConfigSpec build() {
            if (depth != 0) throw new IllegalStateException("A config section is still open");
            return new ForgeConfigSpec();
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

        /**
         * Gives the default before any config loads; Forge's get throws until the config is
         * loaded.
         */
        public T get() { return value; }

        /**
         * Clamped on set here; Forge stores the given value and corrects ranges only on
         * validation.
         */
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
