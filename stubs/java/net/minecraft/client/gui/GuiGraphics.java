// Stand-in for Minecraft 1.20.1's GuiGraphics, not the real class (no renderer): records the strings drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}

    private final List<Text> drawn = new ArrayList<>();

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawn.add(new Text(text.getString(), x, y, color));
    }

    /** Host: what was drawn, in order. */
    public List<Text> drawn() { return drawn; }
}
