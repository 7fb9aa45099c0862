/*
 * Lets the user manage a local music library: import an OGG file, step through tracks, pick an
 * emote and bind or unbind the selected track to it, preview it, toggle looping, set its volume,
 * and remove it after confirmation. The selection is held in selectedTrack and selectedEmote. Each
 * widget build starts with chooseDefaults, which checks both against ClientMusicLibrary and
 * ClientCatalog and repairs them. Actions that change track data call rebuild, so the labels and
 * the slider are recreated from fresh state. Assignment changes only touch labels, so
 * updateButtons refreshes those in place. Any preview is stopped before returning to the parent
 * screen.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.EmoteInfo;

import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MusicLibraryScreen extends Screen {
    private final Screen parent;
    /**
     * Track id currently shown. It is null when the library is empty, and after a removal until
     * chooseDefaults picks the first remaining track.
     */
    private String selectedTrack;
    /**
     * Emote id used for assignment. chooseDefaults resets it to the catalog's first entry if it no
     * longer appears there.
     */
    private UUID selectedEmote;
    /**
     * Last feedback message. It is drawn under the buttons only while its text is not blank, and
     * because it is a field it survives widget rebuilds.
     */
    private Component status = Component.m_237119_();

    private Button trackButton;
    private Button emoteButton;
    private Button assignButton;
    private Button previewButton;
    private Button loopButton;
    private Button removeButton;

    public MusicLibraryScreen(Screen parent) {
        super(Component.m_237115_("screen.emotestage.music_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Runs before any label is built, so the labels and the slider's starting value reflect a
        // selection that still exists.
        chooseDefaults();
        int center = f_96543_ / 2;
        // The top row sits at least 42 pixels down, below the title at 16 and the subtitle at 28.
        // For example, a height of 300 gives max(42, 150 - 78) = 72.
        int y = Math.max(42, f_96544_ / 2 - 78);
        // Two 170-wide columns sit 4 pixels either side of the center, and rows are 24 apart, so
        // each 20-high button leaves a 4-pixel gap.
        int w = 170;
        int gap = 24;
        m_142416_(Button.m_253074_(
                Component.m_237115_("screen.emotestage.import_ogg"), b -> importOgg())
                .m_252987_(center - w - 4, y, w, 20).m_253136_());
        trackButton = m_142416_(Button.m_253074_(trackLabel(), b -> cycleTrack())
                .m_252987_(center + 4, y, w, 20).m_253136_());
        emoteButton = m_142416_(Button.m_253074_(emoteLabel(), b -> pickEmote())
                .m_252987_(center - w - 4, y + gap, w, 20).m_253136_());
        assignButton = m_142416_(Button.m_253074_(assignLabel(), b -> toggleAssignment())
                .m_252987_(center + 4, y + gap, w, 20).m_253136_());
        previewButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.emotestage.preview"), b -> preview())
                .m_252987_(center - w - 4, y + gap * 2, w, 20).m_253136_());
        loopButton = m_142416_(Button.m_253074_(loopLabel(), b -> toggleLoop())
                .m_252987_(center + 4, y + gap * 2, w, 20).m_253136_());

        ClientMusicLibrary.LocalTrack track = currentTrack();
        // With no track the slider starts at 100 percent, and its callback ignores moves while
        // nothing is selected.
        int percent = track == null ? 100 : track.volumePercent();
        // The slider spans both columns and the gap between them: 170 * 2 + 8 = 348 pixels.
        m_142416_(new VolumeSlider(center - w - 4, y + gap * 3, w * 2 + 8, 20,
                "screen.emotestage.track_volume", percent,
                value -> { if (selectedTrack != null) ClientMusicLibrary.setVolume(selectedTrack, value); }));

        m_142416_(Button.m_253074_(
                Component.m_237115_("screen.emotestage.stop_preview"), b -> ClientMusicManager.stopPreview())
                .m_252987_(center - w - 4, y + gap * 4, w, 20).m_253136_());
        removeButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.emotestage.remove_track"), b -> confirmRemove())
                .m_252987_(center + 4, y + gap * 4, w, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(center - w - 4, y + gap * 5, w * 2 + 8, 20).m_253136_());
        // Runs last because it reads every button field, and those fields only hold the new
        // buttons once all have been created above.
        updateButtons();
    }

    private void importOgg() {
        // Playback is stopped before the file chooser opens, so a preview of the previous track
        // does not keep playing during the import.
        ClientMusicManager.stopPreview();
        ClientMusicLibrary.ImportResult result = ClientMusicLibrary.chooseAndImport();
        status = result.message();
        // Only a successful import that returns a track moves the selection to it. A failure keeps
        // the old track and just shows the message.
        if (result.success() && result.track() != null) selectedTrack = result.track().id();
        rebuild();
    }

    private void cycleTrack() {
        List<ClientMusicLibrary.LocalTrack> tracks = ClientMusicLibrary.tracks();
        if (tracks.isEmpty()) return;
        int index = 0;
        // The scan keeps the index of the last match. If the selection is missing, index stays 0
        // and the next pick is the second track. For example, with three tracks and the third
        // selected, (2 + 1) % 3 = 0 wraps back to the first.
        for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).id().equals(selectedTrack)) index = i;
        selectedTrack = tracks.get((index + 1) % tracks.size()).id();
        ClientMusicManager.stopPreview();
        rebuild();
    }

    private void pickEmote() {
        if (f_96541_ == null) return;
        f_96541_.m_91152_(new EmotePickerScreen(this,
                Component.m_237115_("screen.emotestage.choose_music_emote"),
                ClientCatalog.infos(), selectedEmote, emote -> {
            // The callback only stores the picked id and a message naming the emote.
            selectedEmote = emote.id();
            status = Component.m_237110_("message.emotestage.music.emote_selected", emote.name());
        }));
    }

    private void toggleAssignment() {
        if (selectedEmote == null || selectedTrack == null) return;
        // The button unassigns only when the emote is bound to this exact track. If the emote is
        // bound to a different track, or to none, assign is called with the current track.
        if (ClientMusicLibrary.assignment(selectedEmote).filter(selectedTrack::equals).isPresent()) {
            ClientMusicLibrary.unassign(selectedEmote);
            status = Component.m_237115_("message.emotestage.music.unassigned");
        } else {
            ClientMusicLibrary.assign(selectedEmote, selectedTrack);
            status = Component.m_237115_("message.emotestage.music.assigned");
        }
        // A full rebuild is not needed here, because only the label text changes.
        updateButtons();
    }

    private void preview() {
        ClientMusicLibrary.LocalTrack track = currentTrack();
        if (track != null) {
            ClientMusicManager.preview(track);
            status = Component.m_237110_("message.emotestage.music.preview", track.name());
        }
    }

    private void toggleLoop() {
        if (selectedTrack == null) return;
        ClientMusicLibrary.toggleLoop(selectedTrack);
        // Preview is stopped and the widgets are rebuilt, so the loop label reads the track's new
        // state.
        ClientMusicManager.stopPreview();
        rebuild();
    }

    private void confirmRemove() {
        ClientMusicLibrary.LocalTrack track = currentTrack();
        if (track == null || f_96541_ == null) return;
        // The callback first returns to this screen and acts only when the user confirms. A cancel
        // changes nothing.
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            f_96541_.m_91152_(this);
            if (confirmed) {
                ClientMusicManager.stopPreview();
                ClientMusicLibrary.ImportResult result = ClientMusicLibrary.remove(track.id());
                status = result.message();
                // Cleared rather than kept, so the next build's chooseDefaults selects the first
                // remaining track, or null if none remain.
                selectedTrack = null;
                rebuild();
            }
        }, Component.m_237115_("screen.emotestage.remove_track"),
                Component.m_237110_("screen.emotestage.remove_track_confirm", track.name())));
    }

    private void chooseDefaults() {
        List<ClientMusicLibrary.LocalTrack> tracks = ClientMusicLibrary.tracks();
        // A selection that is null or no longer in the library falls back to the first track. An
        // empty library leaves it null.
        if (selectedTrack == null || tracks.stream().noneMatch(track -> track.id().equals(selectedTrack))) {
            selectedTrack = tracks.isEmpty() ? null : tracks.get(0).id();
        }
        List<EmoteInfo> emotes = ClientCatalog.infos();
        if (selectedEmote == null || emotes.stream().noneMatch(emote -> emote.id().equals(selectedEmote))) {
            selectedEmote = emotes.isEmpty() ? null : emotes.get(0).id();
        }
    }

    private ClientMusicLibrary.LocalTrack currentTrack() {
        // Returns null both when nothing is selected and when the id is no longer found in the
        // library.
        return selectedTrack == null ? null : ClientMusicLibrary.find(selectedTrack).orElse(null);
    }

    private EmoteInfo currentEmote() {
        return selectedEmote == null ? null : ClientCatalog.localInfo(selectedEmote).orElse(null);
    }

    private Component trackLabel() {
        ClientMusicLibrary.LocalTrack track = currentTrack();
        return Component.m_237110_("screen.emotestage.music_track",
                track == null ? "—" : track.name());
    }

    private Component emoteLabel() {
        EmoteInfo emote = currentEmote();
        return Component.m_237110_("screen.emotestage.music_emote",
                emote == null ? "—" : emote.name());
    }

    private Component assignLabel() {
        // The checks short-circuit, so assignment is never looked up with a null emote id.
        boolean assigned = selectedTrack != null && selectedEmote != null
                && ClientMusicLibrary.assignment(selectedEmote).filter(selectedTrack::equals).isPresent();
        return Component.m_237115_(assigned ? "screen.emotestage.music_unassign" : "screen.emotestage.music_assign");
    }

    private Component loopLabel() {
        ClientMusicLibrary.LocalTrack track = currentTrack();
        Component state = Component.m_237115_(
                track != null && track.looping() ? "screen.emotestage.state.on" : "screen.emotestage.state.off");
        return Component.m_237110_("screen.emotestage.music_loop", state);
    }

    private void updateButtons() {
        // Track and emote are resolved once here, so the active flags below agree with the labels
        // set from the same state.
        ClientMusicLibrary.LocalTrack track = currentTrack();
        EmoteInfo emote = currentEmote();
        trackButton.m_93666_(trackLabel());
        emoteButton.m_93666_(emoteLabel());
        assignButton.m_93666_(assignLabel());
        loopButton.m_93666_(loopLabel());
        trackButton.f_93623_ = track != null;
        // Preview, loop and remove need a resolvable track. Assign also needs a resolvable emote,
        // so a stale emote id disables it.
        previewButton.f_93623_ = loopButton.f_93623_ = removeButton.f_93623_ = track != null;
        assignButton.f_93623_ = track != null && emote != null;
        // The emote button stays usable as long as the catalog has any entries, even when the
        // current id does not resolve.
        emoteButton.f_93623_ = !ClientCatalog.infos().isEmpty();
    }

    // Widgets are recreated on the next client task so the current click handler finishes first.
    private void rebuild() { if (f_96541_ != null) f_96541_.execute(() -> { m_169413_(); m_7856_(); }); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 0xFFFFFF);
        graphics.m_280653_(f_96547_,
                Component.m_237115_("screen.emotestage.music_subtitle"), f_96543_ / 2, 28, 0xA0A0A0);
        // The status line sits below the sixth row, at the buttons' top y plus 24 * 6 + 3. For
        // example, at height 300 it is 72 + 147 = 219.
        if (!status.getString().isBlank()) {
            graphics.m_280653_(f_96547_, status.m_6881_().m_130940_(ChatFormatting.AQUA),
                    f_96543_ / 2, Math.max(42, f_96544_ / 2 - 78) + 24 * 6 + 3, 0x55FFFF);
        }
        // The background and text are drawn before the widgets, so the buttons land on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Any preview is stopped before the parent is shown, so music does not keep playing after
        // this screen closes.
        ClientMusicManager.stopPreview();
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Maps a 0 to 200 percent range onto the slider's 0 to 1 value. The constructor and percent()
     * are inverses up to rounding.
     */
    static final class VolumeSlider extends AbstractSliderButton {
        private final String translationKey;
        private final IntConsumer change;

        VolumeSlider(int x, int y, int width, int height, String translationKey,
                     int percent, IntConsumer change) {
            // The percent is clamped to 0..200 and then divided by 200. So 150 becomes 0.75, and
            // 250 becomes 1.0.
            super(x, y, width, height, Component.m_237119_(), Math.max(0, Math.min(200, percent)) / 200.0D);
            this.translationKey = translationKey;
            this.change = change;
            // Called once here so the label shows the starting percent before the first drag.
            m_5695_();
        }

        /**
         * Converts back to a whole percent. For example, a value of 0.7525 gives 150.5, which
         * rounds to 151.
         */
        int percent() { return (int) Math.round(f_93577_ * 200.0D); }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_(translationKey, percent()));
        }

        @Override
        protected void m_5697_() { change.accept(percent()); }
    }
}
