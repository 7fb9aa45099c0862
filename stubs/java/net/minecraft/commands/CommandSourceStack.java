// Stand-in for Minecraft 1.20.1's CommandSourceStack, not the real class: who runs a command, with what
// permission level; it keeps the feedback sent to it.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * allowLogging is ignored; when true, the game also relays it to operators.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        feedback.add(text);
        if (player != null) player.m_5661_(text, false);
    }

    public MinecraftServer m_81377_() { return server; }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** Host: the feedback this source received. */
    public List<Component> feedback() { return feedback; }
}
