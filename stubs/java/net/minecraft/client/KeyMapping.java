// Stand-in for Minecraft 1.20.1's KeyMapping, not the real class: each press is consumed once.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final int key;
    private int clickCount;

    /**
     * Ignores type and category, which Minecraft's key mapping keeps.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host: the player presses the key. */
    public void press() { clickCount++; }

    public String getName() { return name; }
    public int getKey() { return key; }
}
