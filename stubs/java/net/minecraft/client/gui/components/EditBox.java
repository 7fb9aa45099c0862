// Stand-in for Minecraft 1.20.1's EditBox, not the real class: setting the value (typing) calls the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int length) {
        maxLength = length;
        // Cutting the value here does not call the responder, unlike Minecraft, whose setMaxLength
        // reports the shortened value.
        if (value.length() > length) value = value.substring(0, length);
    }

    public void m_257771_(Component value) { hint = value; }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void m_94151_(Consumer<String> value) { responder = value; }

    public String getValue() { return value; }

    @Override
    public void render(GuiGraphics graphics) {
        if (value.isEmpty() && hint != null) graphics.m_280653_(null, hint, x + width / 2, y + 6, 0x555555);
        else graphics.m_280653_(null, Component.m_237113_(value), x + width / 2, y + 6, 0xE0E0E0);
    }
}
