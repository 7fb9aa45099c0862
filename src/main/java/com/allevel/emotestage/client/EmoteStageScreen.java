/*
 * Builds the client menu where the local player picks their own emote, plays it solo, answers a
 * group lobby invitation, opens the group or music library screens, copies the emote id, refreshes
 * the catalog, sets global volume and stops a running session. Setup records the catalog revision,
 * picks a default emote, asks the server for state and lays the buttons out in a two-column grid.
 * updateButtons then enables each button from the session, lobby and invitation state held by
 * ClientStageManager, ClientPacketHandler and ClientCatalog. The selected emote is stored only as
 * an id and resolved against the local catalog on each use, so an id whose emote has gone reads as
 * no emote.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EmoteStageScreen extends Screen {
    /**
     * Null when the local catalog is empty; currentOwnEmote turns an id missing from ClientCatalog
     * into null, which disables solo and copy.
     */
    private UUID selectedOwnEmote;
    private Button groupButton;
    private Button ownEmoteButton;
    private Button soloButton;
    private Button acceptButton;
    private Button declineButton;
    private Button copyButton;
    private Button lobbyButton;
    private Button stopButton;
    /**
     * Overwritten in setup; m_86600_ compares it with ClientPacketHandler.catalogRevision() to
     * notice catalog changes.
     */
    private int seenRevision = -1;

    public EmoteStageScreen() {
        super(Component.m_237115_("screen.emotestage.title"));
    }

    @Override
    protected void m_7856_() {
        // Recording the revision first keeps the first m_86600_ check from redoing the default
        // choice and button update.
        seenRevision = ClientPacketHandler.catalogRevision();
        chooseDefaultEmote();
        StageNetwork.sendToServer(new StagePackets.RequestStateC2S());
        int cx = f_96543_ / 2;
        // The top row sits 82 pixels above mid-height but never above 38, which keeps it clear of
        // the title at 14 and the subtitle at 26; height 240 gives 38, height 400 gives 118.
        int y = Math.max(38, f_96544_ / 2 - 82);
        int w = 170;
        int h = 20;
        // Rows are 20 high with a 3-pixel gap; the left column starts at cx - 174 and the right at
        // cx + 4, leaving an 8-pixel gutter.
        int step = 23;
        groupButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.group_choreography"), button -> openGroup())
                .m_252987_(cx - w - 4, y, w, h).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.music_library"), button -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(new MusicLibraryScreen(this));
                    }
                })
                .m_252987_(cx + 4, y, w, h).m_253136_());
        ownEmoteButton = m_142416_(Button.m_253074_(ownEmoteLabel(), button -> pickOwnEmote())
                .m_252987_(cx - w - 4, y + step, w, h).m_253136_());
        soloButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.solo"), button -> solo())
                .m_252987_(cx + 4, y + step, w, h).m_253136_());
        acceptButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.accept"), button -> respond(true))
                .m_252987_(cx - w - 4, y + step * 2, w, h).m_253136_());
        declineButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.decline"), button -> respond(false))
                .m_252987_(cx + 4, y + step * 2, w, h).m_253136_());
        copyButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.copy_uuid"), button -> copyUuid())
                .m_252987_(cx - w - 4, y + step * 3, w, h).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.refresh"), button -> refreshCatalog())
                .m_252987_(cx + 4, y + step * 3, w, h).m_253136_());
        lobbyButton = m_142416_(Button.m_253074_(lobbyLabel(), button -> openGroup())
                .m_252987_(cx - w - 4, y + step * 4, w * 2 + 8, h).m_253136_());
        m_142416_(new MusicLibraryScreen.VolumeSlider(cx - w - 4, y + step * 5, w * 2 + 8, h,
                "screen.emotestage.global_volume", ClientPreferences.globalVolumePercent(), ClientPreferences::setGlobalVolumePercent));
        stopButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.stop"), button ->
                        StageNetwork.sendToServer(new StagePackets.StopC2S()))
                .m_252987_(cx - w - 4, y + step * 6, w, h).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(cx + 4, y + step * 6, w, h).m_253136_());
        // Runs only after every button field is assigned, because updateButtons dereferences them
        // all once groupButton is set.
        updateButtons();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Labels and enable states are refreshed here only when the catalog revision changes.
        if (seenRevision != ClientPacketHandler.catalogRevision()) {
            seenRevision = ClientPacketHandler.catalogRevision();
            chooseDefaultEmote();
            updateButtons();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 14, 0xFFFFFF);
        Component subtitle = lobbySubtitle();
        // Grey when there is no lobby, a gold colour otherwise; the subtitle component's own
        // formatting is applied on top.
        graphics.m_280653_(f_96547_, subtitle, f_96543_ / 2, 26,
                ClientPacketHandler.lobby() == null ? 0xA0A0A0 : 0xFFD65A);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void chooseDefaultEmote() {
        List<EmoteInfo> local = ClientCatalog.infos();
        // A selection that is still in the catalog is kept; otherwise the first catalog entry is
        // used, or null when the catalog is empty.
        if (selectedOwnEmote == null || local.stream().noneMatch(emote -> emote.id().equals(selectedOwnEmote))) {
            selectedOwnEmote = local.isEmpty() ? null : local.get(0).id();
        }
    }

    private void pickOwnEmote() {
        if (f_96541_ == null) {
            return;
        }
        // The picker callback only stores the new id; the own-emote button label changes on the
        // next updateButtons call.
        f_96541_.m_91152_(new EmotePickerScreen(this,
                Component.m_237115_("screen.emotestage.choose_own_emote"),
                ClientCatalog.infos(), selectedOwnEmote, emote -> selectedOwnEmote = emote.id()));
    }

    private void solo() {
        EmoteInfo emote = currentOwnEmote();
        if (emote == null) {
            return;
        }
        // The local catalog is refreshed and advertised before the solo request, and the emote is
        // remembered in preferences, then the screen closes.
        ClientCatalog.refreshAndAdvertise();
        ClientPreferences.remember(emote.id());
        StageNetwork.sendToServer(new StagePackets.SoloC2S(emote.id()));
        m_7379_();
    }

    private void respond(boolean accepted) {
        StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        // Only answers while an invitation is pending; accepting also moves to the group screen.
        if (lobby == null || !ClientPacketHandler.hasPendingInvitation()) {
            return;
        }
        StageNetwork.sendToServer(new StagePackets.RespondLobbyC2S(lobby.lobbyId(), accepted));
        if (accepted) {
            openGroup();
        }
    }

    private void openGroup() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new GroupStageScreen(this));
        }
    }

    private void copyUuid() {
        EmoteInfo emote = currentOwnEmote();
        if (emote == null || f_96541_ == null) {
            return;
        }
        // Hands the id's string form to f_91068_, then echoes it as a grey message when f_91074_
        // is present.
        f_96541_.f_91068_.m_90911_(emote.id().toString());
        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5661_(Component.m_237110_("message.emotestage.uuid_copied", emote.id())
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }

    private void refreshCatalog() {
        ClientCatalog.refreshAndAdvertise();
        // Re-requests server state after the local catalog refresh so lobby data matches the new
        // catalog.
        StageNetwork.sendToServer(new StagePackets.RequestStateC2S());
    }

    private void updateButtons() {
        if (groupButton == null) {
            return;
        }
        // Own-emote and solo are disabled while a lobby exists or a session runs; group stays
        // available unless in a session; stop is available only in a session.
        boolean inSession = ClientStageManager.hasLocalSession();
        boolean hasLobby = ClientPacketHandler.lobby() != null;
        boolean pending = ClientPacketHandler.hasPendingInvitation();
        EmoteInfo own = currentOwnEmote();
        ownEmoteButton.m_93666_(ownEmoteLabel());
        ownEmoteButton.f_93623_ = !ClientCatalog.infos().isEmpty() && !hasLobby && !inSession;
        soloButton.f_93623_ = own != null && !hasLobby && !inSession;
        groupButton.f_93623_ = !inSession;
        acceptButton.f_93623_ = pending;
        declineButton.f_93623_ = pending;
        copyButton.f_93623_ = own != null;
        lobbyButton.m_93666_(lobbyLabel());
        lobbyButton.f_93623_ = hasLobby && !inSession;
        stopButton.f_93623_ = inSession;
    }

    private Component lobbySubtitle() {
        StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        if (lobby == null) {
            return Component.m_237115_("screen.emotestage.subtitle_group");
        }
        StagePackets.LobbyMember local = ClientPacketHandler.localLobbyMember();
        // The host is found by matching hostId among members; "?" is shown if no member matches.
        StagePackets.LobbyMember host = lobby.members().stream().filter(member -> member.playerId().equals(lobby.hostId())).findFirst().orElse(null);
        // An invited local member sees the host name, the emote assigned to them and the member
        // count; the host of a ready lobby sees ready; everyone else sees waiting.
        if (local != null && local.status() == StagePackets.LobbyStatus.INVITED) {
            return Component.m_237110_("screen.emotestage.pending_group_invite",
                            host == null ? "?" : host.playerName(), local.emote().name(), lobby.members().size())
                    .m_130940_(ChatFormatting.GOLD);
        }
        if (ClientPacketHandler.isLocalLobbyHost() && ClientPacketHandler.isLobbyReady()) {
            return Component.m_237115_("screen.emotestage.lobby_ready").m_130940_(ChatFormatting.GREEN);
        }
        return Component.m_237115_("screen.emotestage.lobby_waiting").m_130940_(ChatFormatting.GOLD);
    }

    private Component lobbyLabel() {
        StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        if (lobby == null) {
            return Component.m_237115_("screen.emotestage.no_lobby");
        }
        // A pending invitation changes the label text but keeps the member count.
        if (ClientPacketHandler.hasPendingInvitation()) {
            return Component.m_237110_("screen.emotestage.open_invitation", lobby.members().size());
        }
        return Component.m_237110_("screen.emotestage.open_lobby", lobby.members().size());
    }

    private Component ownEmoteLabel() {
        EmoteInfo emote = currentOwnEmote();
        // Shows a dash when no emote is selected or the stored id is gone from the catalog.
        return Component.m_237110_("screen.emotestage.own_emote", emote == null ? "—" : emote.name());
    }

    private EmoteInfo currentOwnEmote() {
        return selectedOwnEmote == null ? null : ClientCatalog.localInfo(selectedOwnEmote).orElse(null);
    }
}
