// Stand-in for Minecraft 1.20.1's KeyboardHandler, not the real class: keeps the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void m_90911_(String text) { clipboard = text; }

    /** Host: the clipboard text. */
    public String clipboard() { return clipboard; }
}
