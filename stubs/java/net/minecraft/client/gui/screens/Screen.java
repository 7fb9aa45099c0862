// Stand-in for Minecraft 1.20.1's Screen, not the real class: every time it is shown it is sized and its
// widgets are built again by init; render draws the widgets' labels.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    protected final Component f_96539_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget initialFocus;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Host: shows the screen at this size. */
    public final void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.font;
        f_96543_ = width;
        f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {}

    public void m_86600_() {}

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.render(graphics);
    }

    public void m_7379_() { f_96541_.m_91152_(null); }

    public boolean m_7043_() { return true; }

    public void m_280273_(GuiGraphics graphics) {}

    protected void m_169413_() { widgets.clear(); }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void m_264313_(AbstractWidget widget) { initialFocus = widget; }

    /** Host: the widgets on the screen, in the order they were added. */
    public List<AbstractWidget> widgets() { return List.copyOf(widgets); }
}
