// The start: plays the host's part on the stand-in (stubs/), as Forge and the game would, and no more. Loads the
// mod, starts a server with the local player and a second player a few blocks apart, gives the client three
// Emotecraft emotes, logs in, waits for the catalog to be advertised, presses J and prints the stage menu.
package com.allevel.emotestage.example;

import com.allevel.emotestage.EmoteStage;
import com.allevel.emotestage.client.ClientBootstrap;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ExampleGame {
    public static final UUID LOCAL_ID = UUID.fromString("5b0c3b4e-8f5e-4c1e-9d0a-000000000001");
    public static final UUID OTHER_ID = UUID.fromString("5b0c3b4e-8f5e-4c1e-9d0a-000000000002");
    /**
     * Tests recognise these emotes by their UUIDs and by the names shown on screen ("Emote: Bow"),
     * so changing either changes what they expect. Dance is the only one built with true.
     */
    public static final KeyframeAnimation WAVING = new KeyframeAnimation(
            UUID.fromString("33b912f8-0aa0-45e6-a2d4-9b5677e6f35c"), "Waving", 40, false, 0, 39);
    public static final KeyframeAnimation BOW = new KeyframeAnimation(
            UUID.fromString("8d5e1c2a-4b7f-4e39-a1c6-2f0e9b3d7a11"), "Bow", 30, false, 0, 29);
    public static final KeyframeAnimation DANCE = new KeyframeAnimation(
            UUID.fromString("c41f7a90-2d3e-4b58-9e6a-7b1c0d2e3f44"), "Dance", 60, true, 20, 59);

    private static Minecraft client;

    public final MinecraftServer server;
    public final ServerPlayer local;
    public final ServerPlayer other;

    private ExampleGame(MinecraftServer server, ServerPlayer local, ServerPlayer other) {
        this.server = server;
        this.local = local;
        this.other = other;
    }

    /** Loads the mod once, as Forge does in a game client: constructs it, then posts the mod-bus events. */
    public static synchronized Minecraft loadMod(Path gameDir) {
        // Only the first call loads anything. Later calls return the same client and ignore their
        // gameDir, so every test class in one JVM keeps the first game folder.
        if (client != null) return client;
        // This runs before the client and the mod are built, so both see this game folder's paths.
        FMLPaths.loadAbsolutePaths(gameDir);
        client = new Minecraft(427, 240);
        new EmoteStage();
        // These events are posted only after the mod is constructed, so its listeners are already
        // on the bus. Posted earlier, the key mapping and the pack source would never be added.
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(client.keyMappings()));
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, client::addPackSource));
        client.m_91391_();
        return client;
    }

    /** Starts a server with the two players, gives the client its emotes and logs the client in. */
    public static ExampleGame start(Path gameDir) {
        Minecraft minecraft = loadMod(gameDir);
        MinecraftServer server = new MinecraftServer();
        ServerPlayer local = server.join("Dev", LOCAL_ID, Level.OVERWORLD, 0.5D, 64.0D, 0.5D);
        ServerPlayer other = server.join("Alex", OTHER_ID, Level.OVERWORLD, 3.5D, 64.0D, 0.5D);
        server.start();
        // start runs once per test on the shared client. Clearing first keeps the list at exactly
        // these three emotes instead of growing on each call.
        ClientEmoteAPI.loaded().clear();
        ClientEmoteAPI.loaded().add(WAVING);
        ClientEmoteAPI.loaded().add(BOW);
        ClientEmoteAPI.loaded().add(DANCE);
        // Login comes after the emotes are in place, so the catalog the client advertises holds
        // all three.
        minecraft.login(local);
        return new ExampleGame(server, local, other);
    }

    /** One tick of the server, then one of the client. */
    public void tick(int ticks) {
        // In every iteration the server runs before the client. Zero or a negative count does
        // nothing.
        for (int i = 0; i < ticks; i++) {
            server.tick();
            client.tick();
        }
    }

    public Minecraft client() { return client; }

    /** Ends this world: the client leaves, then the server stops. */
    public void stop() {
        // The client leaves while the server is still running, the reverse of start.
        client.logout();
        server.stop();
    }

    public static void main(String[] args) {
        // With no argument, the game folder is "run", relative to the working directory.
        ExampleGame game = start(Path.of(args.length > 0 ? args[0] : "run"));
        // The client advertises its catalog 20 ticks after login; the server answers on the next ticks.
        game.tick(25);
        ClientBootstrap.OPEN_STAGE.press();
        game.tick(2);
        Screen screen = game.client().screen();
        game.client().render().drawn().stream().limit(2).forEach(text -> System.out.println(text.text()));
        for (AbstractWidget widget : screen.widgets()) {
            System.out.println("  [" + widget.getMessage().getString() + "] " + (widget.f_93623_ ? "active" : "inactive"));
        }
        System.out.println("Chat:");
        game.client().f_91074_.chat().stream().map(Component::getString).forEach(line -> System.out.println("  " + line));
        game.stop();
    }
}
