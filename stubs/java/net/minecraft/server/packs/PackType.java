// Stand-in for Minecraft 1.20.1's PackType, not the real class.
package net.minecraft.server.packs;

public enum PackType { CLIENT_RESOURCES, SERVER_DATA }
