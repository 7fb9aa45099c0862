// Stand-in for Minecraft 1.20.1's AbstractWidget, not the real class: bounds, a label and an active flag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_93666_(Component value) { message = value; }

    public Component getMessage() { return message; }

    public void m_93692_(boolean value) { focused = value; }

    /** Draws the label centred on the widget, grey when inactive. */
    public void render(GuiGraphics graphics) {
        graphics.m_280653_(null, message, x + width / 2, y + (height - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
