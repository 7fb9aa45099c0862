// Stand-in for Minecraft 1.20.1's ChatFormatting, not the real class: the colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, RED, GOLD, WHITE
}
