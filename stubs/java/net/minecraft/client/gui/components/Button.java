// Stand-in for Minecraft 1.20.1's Button, not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Host: a click; an inactive button ignores it. Returns whether the button acted. */
    public boolean press() {
        if (!f_93623_) return false;
        onPress.onPress(this);
        return true;
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int newX, int newY, int newWidth, int newHeight) {
            x = newX;
            y = newY;
            width = newWidth;
            height = newHeight;
            return this;
        }

        /**
         * The button is built without the tooltip and narration that Minecraft's builder also
         * sets.
         */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
