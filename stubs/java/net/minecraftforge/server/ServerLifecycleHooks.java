// Stand-in for Forge 47's ServerLifecycleHooks, not the real class: the server that is running, if any.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer current;

    public static MinecraftServer getCurrentServer() { return current; }

    /** Host: set by the server when it starts and stops. */
    public static void setCurrentServer(MinecraftServer server) { current = server; }

    private ServerLifecycleHooks() {}
}
