// Stand-in for Minecraft 1.20.1's MinecraftServer, not the real class (the game server is not rebuilt): levels,
// players, the command dispatcher, a task queue for incoming messages, and the events Forge posts around them.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();

    public MinecraftServer() {
        // Only the overworld and the nether exist here; the game also loads the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public PlayerList m_6846_() { return playerList; }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** Host: registers the commands and posts ServerStartedEvent. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Host: a player joins at a position. */
    public ServerPlayer join(String name, UUID id, ResourceKey<Level> dimension, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(this, levels.get(dimension), new GameProfile(id, name));
        player.setPos(x, y, z);
        playerList.add(player);
        return player;
    }

    /** Host: a player leaves; the logout event comes while the player is still in the list. */
    public void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.remove(player);
    }

    /** Host: runs queued tasks, then one tick with its START and END events. */
    public void tick() {
        while (!tasks.isEmpty()) tasks.poll().run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        levels.values().forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Host: queues work for the server thread (incoming messages). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host: a command source for a player (or null for the console) with a permission level. */
    public CommandSourceStack commandSource(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(this, player, permissionLevel);
    }

    /**
     * Returns the dispatcher directly; the game's getCommands gives a Commands holding it.
     */
    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }

    /** Host: posts ServerStoppingEvent. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
