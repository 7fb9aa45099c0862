// Stand-in for Minecraft 1.20.1's InputConstants, not the real class: only the key code and type the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_J = 74;

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    private InputConstants() {}
}
