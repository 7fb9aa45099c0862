// Stand-in for Minecraft 1.20.1's Minecraft client, not the real class (the game is not rebuilt): one client in
// the JVM. It logs in as one of the server's players; its level shows that player's server level (same game
// time, a client-side player for each player there). Each tick runs the queued tasks, posts ClientTickEvent
// START and END, and ticks the open screen, the playing sounds and the running emotes.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<RepositorySource> packSources = new ArrayList<>();
    private List<Pack> packs = List.of();
    private int reloads;
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private Screen screen;
    private final int width;
    private final int height;

    /** Host: the game window, with its size. */
    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public void m_91152_(Screen value) {
        screen = value;
        if (value != null) value.init(this, width, height);
    }

    public SoundManager m_91106_() { return soundManager; }

    public ClientPacketListener m_91403_() { return connection; }

    /** Reloads resources: asks every pack source for its packs again. */
    public CompletableFuture<Void> m_91391_() {
        List<Pack> found = new ArrayList<>();
        packSources.forEach(source -> source.loadPacks(found::add));
        packs = List.copyOf(found);
        reloads++;
        // Done at once here; Minecraft's reload runs in the background and completes later.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Always queued for the next tick here; Minecraft runs it at once when called on its own
     * thread outside a queued task.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host: logs in as this server player. */
    public void login(ServerPlayer player) {
        serverPlayer = player;
        connection = new ClientPacketListener();
        f_91073_ = new ClientLevel((ServerLevel) player.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, player.m_36316_());
        syncLevel();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Host: leaves the world. */
    public void logout() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        screen = null;
        f_91074_ = null;
        f_91073_ = null;
        connection = null;
        serverPlayer = null;
    }

    /** Host: one client tick. */
    public void tick() {
        syncLevel();
        while (!tasks.isEmpty()) tasks.poll().run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (screen != null) screen.m_86600_();
        soundManager.tick();
        if (f_91073_ != null) f_91073_.players().forEach(AbstractClientPlayer::tickEmote);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Host: draws the open screen and returns what it drew. */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null) screen.m_88315_(graphics, 0, 0, 0.0F);
        return graphics;
    }

    /** Host: the open screen, or null. */
    public Screen screen() { return screen; }

    /** Host: where RegisterKeyMappingsEvent puts the keys. */
    public List<KeyMapping> keyMappings() { return keyMappings; }

    /** Host: where AddPackFindersEvent puts the pack sources. */
    public void addPackSource(RepositorySource source) { packSources.add(source); }

    /** Host: the packs found at the last resource reload, and how many reloads there were. */
    public List<Pack> packs() { return packs; }
    public int reloads() { return reloads; }

    /** The client level follows the local player's server level and shows the players there. */
    private void syncLevel() {
        if (serverPlayer == null) return;
        if (serverPlayer.m_9236_() != f_91073_.source()) {
            f_91073_ = new ClientLevel((ServerLevel) serverPlayer.m_9236_());
            f_91074_.setLevel(f_91073_);
        }
        List<ServerPlayer> present = f_91073_.source().players();
        f_91073_.playerMap().keySet().removeIf(id -> present.stream().noneMatch(player -> player.m_20148_().equals(id)));
        for (ServerPlayer player : present) {
            UUID id = player.m_20148_();
            AbstractClientPlayer mirror = f_91073_.playerMap().computeIfAbsent(id, key ->
                    key.equals(f_91074_.m_20148_()) ? f_91074_ : new RemotePlayer(f_91073_, player.m_36316_()));
            mirror.setPos(player.m_20185_(), player.m_20186_(), player.m_20189_());
            connection.info(id);
        }
    }
}
