// Stand-in for Minecraft 1.20.1's AbstractSliderButton, not the real class: a value from 0 to 1; the
// constructor does not call updateMessage.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    /** Host: the player slides to a value; a change is applied, then the label is updated. */
    public void slideTo(double value) {
        double previous = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (previous != f_93577_) m_5697_();
        m_5695_();
    }

    public double value() { return f_93577_; }
}
