package com.allevel.emotestage.client;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StagePackets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A booted game per test (no countdown, no cooldown, default preferences) and what its player does and sees on the screens. */
abstract class ScreenSteps {
    /**
     * Static, so every test in a class shares one directory; boot() rewrites client.json so
     * preferences do not carry over.
     */
    @TempDir
    static Path gameDir;
    ExampleGame game;
    Minecraft client;

    @BeforeEach
    void boot() throws IOException {
        game = ExampleGame.start(gameDir);
        client = game.client();
        // Set after the start and before any tick, so the first stage in a test already uses them.
        StageConfig.COUNTDOWN_TICKS.set(0);
        StageConfig.ACTION_COOLDOWN_SECONDS.set(0);
        freshPreferences();
    }

    @AfterEach
    void end() { game.stop(); }

    /** The client (re)starts with an empty client.json: default preferences. */
    static void freshPreferences() throws IOException {
        Files.writeString(gameDir.resolve("config/emotestage/client.json"), "{}");
        ClientPreferences.initialize();
    }

    /** The J key. */
    void openStage() {
        ClientBootstrap.OPEN_STAGE.press();
        game.tick(2);
    }

    /** Clicks the (n-th) button whose label starts with this text, then lets the screens rebuild. */
    void press(String label, int... n) {
        // n skips that many earlier matches, because labels are matched by prefix and can repeat.
        // A miss reports the labels that are on screen.
        Button button = (Button) client.screen().widgets().stream().filter(w -> w.getMessage().getString().startsWith(label))
                .skip(n.length > 0 ? n[0] : 0).findFirst().orElseThrow(() -> new AssertionError(label + " not on " + labels()));
        // press() returns false for an inactive button; failing here keeps a disabled button from
        // passing as pressed.
        if (!button.press()) throw new AssertionError("'" + label + "' is inactive");
        game.tick(2);
    }

    void type(String text) {
        ((EditBox) client.screen().widgets().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow()).m_94144_(text);
        game.tick(1);
    }

    void slide(String label, double value) {
        ((AbstractSliderButton) TestGame.widget(client, label)).slideTo(value);
        game.tick(1);
    }

    boolean active(String label) { return TestGame.widget(client, label).f_93623_; }

    String label(String start) { return TestGame.widget(client, start).getMessage().getString(); }

    List<String> labels() { return TestGame.labels(client); }

    /** The labels of the active widgets, " | ", then those of the inactive ones. */
    String states() {
        List<AbstractWidget> widgets = client.screen().widgets();
        // Within each group, widget order is kept, so the comparisons in the tests also check the
        // layout order.
        return String.join(",", widgets.stream().filter(w -> w.f_93623_).map(w -> w.getMessage().getString()).toList()) + " | "
                + String.join(",", widgets.stream().filter(w -> !w.f_93623_).map(w -> w.getMessage().getString()).toList());
    }

    List<String> drawn() { return client.render().drawn().stream().map(GuiGraphics.Text::text).toList(); }

    /** Another player's client sends a message; the server handles it and its answers reach the clients. */
    void from(ServerPlayer player, Object message) {
        TestGame.fromClient(player, message);
        game.tick(2);
    }

    static StagePackets.LobbyStateS2C lastLobby(ServerPlayer player) {
        List<StagePackets.LobbyStateS2C> states = player.received(StagePackets.LobbyStateS2C.class);
        // Throws if the player has received no lobby state yet.
        return states.get(states.size() - 1);
    }
}
