/*
 * Drives one screen that either drafts a group performance or shows a pending lobby, choosing the
 * mode on each rebuild by whether ClientPacketHandler holds a lobby snapshot. Draft state is the
 * host emote id plus a fixed list of DraftSlot rows. Picker screens write back into that state
 * through callbacks, and every rebuild recomputes labels and button states from it and from the
 * cached per-player catalogs. The tick handler rebuilds after a slot removal or a catalog revision
 * change, and closes the screen once a seen lobby vanishes while a local session runs. Every
 * action leaves as a C2S packet; the screen never changes lobby state itself.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Client group-performance lobby.
 *
 * This one screen handles three related UI modes:
 * - drafting a fresh lobby,
 * - showing the current pending lobby,
 * - showing the local invite response state.
 *
 * This screen only edits draft selections, displays the latest lobby snapshot,
 * and sends C2S packets for create/respond/start/cancel/refresh actions.
 */
public final class GroupStageScreen extends Screen {

    /**
     * One draft row per invitee the packet protocol allows; the lobby view draws this many plus
     * one rows so the host fits as well.
     */
    private static final int DRAFT_INVITEE_SLOTS = StagePackets.MAX_INVITEES;

    /**
     * Screen restored by m_7379_ when this one is left.
     */
    private final Screen parent;

    /**
     * Invitee rows only; the host row is drawn separately, so draft slot i
     * displays as player slot i + 2.
     */
    private final List<DraftSlot> draftSlots = new ArrayList<>();

    /**
     * Id from the local catalog (ClientCatalog); null means none is available, which makes
     * draftIsValid fail and createLobby return early.
     */
    private UUID selectedHostEmote;
    /**
     * Compared against ClientPacketHandler.catalogRevision() every tick; m_7856_ refreshes it, so
     * any catalog change after a build causes another rebuild.
     */
    private int seenRevision = -1;

    /**
     * Set once a lobby snapshot has been seen. If the lobby later disappears
     * while a local session is running, the screen closes.
     */
    private UUID observedLobbyId;
    /**
     * Set by removeDraftSlot; the tick handler clears it and rebuilds.
     */
    private boolean needsRebuild;
    /**
     * Rebuilds also go through m_7856_, so this flag keeps RequestStateC2S to the first build of
     * this screen instance.
     */
    private boolean requestedState;

    /**
     * Fills draftSlots once; slots are only cleared, never removed, so indexes 0 to
     * DRAFT_INVITEE_SLOTS - 1 stay valid for every get(slotIndex) and the indexes captured by
     * button lambdas.
     */
    public GroupStageScreen(final Screen parent) {
        super(Component.m_237115_("screen.emotestage.group_title"));
        this.parent = parent;
        for (int i = 0; i < DRAFT_INVITEE_SLOTS; i++) {
            this.draftSlots.add(new DraftSlot());
        }
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // Read before building, so a revision bump that lands after this point still differs on
        // the next tick and triggers a rebuild.
        this.seenRevision = ClientPacketHandler.catalogRevision();

        if (!this.requestedState) {
            this.requestedState = true;
            StageNetwork.sendToServer(new StagePackets.RequestStateC2S());
        }

        // No snapshot means drafting: defaults are recomputed first because the labels and the
        // create button's state read them. A snapshot switches to the read-only lobby view and
        // records its id for the tick handler's close check.
        final StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        if (lobby == null) {
            this.chooseDefaults();
            this.buildDraftView();
        } else {
            this.observedLobbyId = lobby.lobbyId();
            this.buildLobbyView(lobby);
        }
    }

    private void buildDraftView() {
        final int centerX = this.f_96543_ / 2;
        // The block is 416 pixels wide and centred: 145 player + 4 + 235 emote + 4 + 28 remove =
        // 416, matching the Back button and create (270) + 4 + refresh (142). top is held at 40 or
        // more so rows stay below the title at y 13 and the subtitle at y 25.
        final int left = centerX - 208;
        final int top = Math.max(40, this.f_96544_ / 2 - 104);
        final int rowHeight = 22;
        final int playerWidth = 145;
        final int emoteWidth = 235;
        final int removeWidth = 28;

        // The host row shows the local player's name.
        final String localName = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_36316_().getName()
                : "?";
        // No-op action with its f_93623_ flag cleared below, so the host row only displays the
        // local name.
        final Button host = this.m_142416_(Button.m_253074_(
                        Component.m_237110_("screen.emotestage.group_you", localName), button -> {
                        })
                .m_252987_(left, top, playerWidth, 20)
                .m_253136_());
        host.f_93623_ = false;

        this.m_142416_(Button.m_253074_(this.hostEmoteLabel(), button -> this.pickHostEmote())
                .m_252987_(left + playerWidth + 4, top, emoteWidth, 20)
                .m_253136_());

        for (int i = 0; i < DRAFT_INVITEE_SLOTS; i++) {
            final DraftSlot slot = this.draftSlots.get(i);
            // Invitees sit one row below the host: with top 40 and rowHeight 22, slot 0 is at y 62
            // and slot 1 at y 84.
            final int y = top + (i + 1) * rowHeight;
            final int slotIndex = i;

            // Captures slotIndex, a per-iteration copy, because the lambda cannot use the changing
            // loop variable i.
            this.m_142416_(Button.m_253074_(this.draftPlayerLabel(i, slot), button -> this.pickPlayer(slotIndex))
                    .m_252987_(left, y, playerWidth, 20)
                    .m_253136_());

            final Button emoteButton = this.m_142416_(Button.m_253074_(
                            this.draftEmoteLabel(slot), button -> this.pickDraftEmote(slotIndex))
                    .m_252987_(left + playerWidth + 4, y, emoteWidth, 20)
                    .m_253136_());

            // Do not allow an emote picker to open for a player whose emote list
            // has not yet arrived. Once it is cached, the catalog revision changes
            // and tick() rebuilds the screen with this button enabled.
            emoteButton.f_93623_ = slot.playerId != null
                    && ClientPacketHandler.hasFreshCatalog(slot.playerId)
                    && !ClientPacketHandler.catalog(slot.playerId).isEmpty();

            // Enabled only for an occupied slot; removal clears the slot in place rather than
            // shrinking the list.
            final Button remove = this.m_142416_(Button.m_253074_(Component.m_237113_("×"),
                            button -> this.removeDraftSlot(slotIndex))
                    .m_252987_(left + playerWidth + emoteWidth + 8, y, removeWidth, 20)
                    .m_253136_());
            remove.f_93623_ = slot.playerId != null;
        }

        // Actions start one row past the last invitee plus a 4-pixel gap; for N slots this is top
        // + (N + 1) * 22 + 4, so N = 3 and top 40 give 132.
        final int buttonY = top + (DRAFT_INVITEE_SLOTS + 1) * rowHeight + 4;
        final Button create = this.m_142416_(Button.m_253074_(this.sendInvitesLabel(), button -> this.createLobby())
                .m_252987_(left, buttonY, 270, 20)
                .m_253136_());
        // Enabled from draftIsValid at build time; createLobby checks again at click time because
        // state can change between the two.
        create.f_93623_ = this.draftIsValid();

        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.refresh"), button -> this.refresh())
                .m_252987_(left + 274, buttonY, 142, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> this.m_7379_())
                .m_252987_(left, buttonY + 24, 416, 20)
                .m_253136_());
    }

    /**
     * Bottom buttons have three meanings depending on the local role:
     * host can start/cancel, invitees can accept/decline, and everyone else can
     * only leave their passive waiting screen.
     */
    private void buildLobbyView(final StagePackets.LobbyStateS2C lobby) {
        final int centerX = this.f_96543_ / 2;
        final int left = centerX - 208;
        final int top = Math.max(40, this.f_96544_ / 2 - 104);
        final int rowHeight = 22;
        // 176 + 4 + 236 = 416, the same block width as the draft view.
        final int playerWidth = 176;
        final int emoteWidth = 236;

        // Row i shows member i in snapshot order; rows past members().size() get a disabled
        // full-width placeholder numbered i + 1.
        for (int i = 0; i < DRAFT_INVITEE_SLOTS + 1; i++) {
            final int y = top + i * rowHeight;
            if (i < lobby.members().size()) {
                final StagePackets.LobbyMember member = lobby.members().get(i);
                final Button player = this.m_142416_(
                        Button.m_253074_(this.lobbyPlayerLabel(member), button -> {
                                })
                                .m_252987_(left, y, playerWidth, 20)
                                .m_253136_());
                player.f_93623_ = false;

                final Button emote = this.m_142416_(
                        Button.m_253074_(Component.m_237110_("screen.emotestage.group_emote", member.emote().name()),
                                        button -> {
                                        })
                                .m_252987_(left + playerWidth + 4, y, emoteWidth, 20)
                                .m_253136_());
                emote.f_93623_ = false;
            } else {
                final Button empty = this.m_142416_(Button.m_253074_(
                                Component.m_237110_("screen.emotestage.group_empty_slot", i + 1), button -> {
                                })
                        .m_252987_(left, y, playerWidth + emoteWidth + 4, 20)
                        .m_253136_());
                empty.f_93623_ = false;
            }
        }

        final int buttonY = top + (DRAFT_INVITEE_SLOTS + 1) * rowHeight + 4;
        // Null when the local player has no member entry; the INVITED branch tests for that.
        final StagePackets.LobbyMember local = ClientPacketHandler.localLobbyMember();

        // The host test comes first; a non-host who has already ACCEPTED, or who has no member
        // entry, falls through to the waiting branch with only a leave button.
        if (ClientPacketHandler.isLocalLobbyHost()) {
            final Button start = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.group_start"),
                            button -> this.startLobby())
                    .m_252987_(left, buttonY, 204, 20)
                    .m_253136_());
            // startLobby repeats both the host and readiness checks when clicked, so a button
            // built while ready still sends nothing once the lobby stops being ready.
            start.f_93623_ = ClientPacketHandler.isLobbyReady();

            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.group_cancel"),
                            button -> this.leaveLobby())
                    .m_252987_(left + 212, buttonY, 204, 20)
                    .m_253136_());
        } else if (local != null && local.status() == StagePackets.LobbyStatus.INVITED) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.accept"), button -> this.respond(true))
                    .m_252987_(left, buttonY, 204, 20)
                    .m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.decline"), button -> this.respond(false))
                    .m_252987_(left + 212, buttonY, 204, 20)
                    .m_253136_());
        } else {
            final Button waiting = this.m_142416_(Button.m_253074_(
                            Component.m_237115_("screen.emotestage.group_waiting_host"), button -> {
                            })
                    .m_252987_(left, buttonY, 204, 20)
                    .m_253136_());
            waiting.f_93623_ = false;

            // A non-host member can leave the passive waiting screen without being
            // able to accept or start anything on behalf of the host.
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.emotestage.group_leave"), button -> this.leaveLobby())
                    .m_252987_(left + 212, buttonY, 204, 20)
                    .m_253136_());
        }

        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> this.m_7379_())
                .m_252987_(left, buttonY + 24, 416, 20)
                .m_253136_());
    }

    /**
     * Preserve the host's current preference across rebuilds, and default each
     * invitee slot to an exact match of the host's emote when one exists.
     */
    private void chooseDefaults() {
        // Keeps selectedHostEmote while it still exists in the local catalog; otherwise it falls
        // back to the first entry, or to null when the catalog is empty.
        final List<EmoteInfo> local = ClientCatalog.infos();
        if (this.selectedHostEmote == null || local.stream().noneMatch(info -> info.id().equals(this.selectedHostEmote))) {
            this.selectedHostEmote = local.isEmpty() ? null : local.get(0).id();
        }

        final EmoteInfo hostEmote = this.selectedHostEmote == null
                ? null
                : ClientCatalog.localInfo(this.selectedHostEmote).orElse(null);

        // Per occupied slot: a stale catalog is requested and the slot left as is, a pick still in
        // the catalog is kept, and otherwise the first remote emote that exactlyMatches the host's
        // wins, else the first remote emote, else null. E.g. host emote A and remote list [B, A']
        // with A' matching A gives A'.
        for (final DraftSlot slot : this.draftSlots) {
            if (slot.playerId == null) {
                continue;
            }

            // The slot keeps its old emoteId until the catalog arrives; the resulting revision
            // bump rebuilds the screen and reruns this method.
            if (!ClientPacketHandler.hasFreshCatalog(slot.playerId)) {
                ClientPacketHandler.requestCatalog(slot.playerId);
                continue;
            }

            final List<EmoteInfo> remote = ClientPacketHandler.catalog(slot.playerId);
            if (slot.emoteId != null && remote.stream().anyMatch(info -> info.id().equals(slot.emoteId))) {
                continue;
            }

            final EmoteInfo matching = hostEmote == null
                    ? null
                    : remote.stream().filter(info -> info.exactlyMatches(hostEmote)).findFirst().orElse(null);
            slot.emoteId = matching != null
                    ? matching.id()
                    : remote.isEmpty() ? null : remote.get(0).id();
        }
    }

    private void pickHostEmote() {
        if (this.f_96541_ == null) {
            return;
        }
        this.f_96541_.m_91152_(new EmotePickerScreen(this, Component.m_237115_("screen.emotestage.choose_own_emote"),
                ClientCatalog.infos(), this.selectedHostEmote, info -> {
            this.selectedHostEmote = info.id();
            // Re-derives invitee defaults so slots without a valid pick follow the new host emote;
            // slots whose pick still exists are left unchanged.
            this.chooseDefaults();
        }));
    }

    private void pickPlayer(final int slotIndex) {
        if (this.f_96541_ == null) {
            return;
        }

        final DraftSlot slot = this.draftSlots.get(slotIndex);
        // Players held by other slots are marked unavailable; this slot's own player is removed
        // from the set so it can be picked again.
        final Set<UUID> unavailable = this.selectedPlayers();
        unavailable.remove(slot.playerId);

        // Player numbers start at 2 because the host is player 1, matching draftPlayerLabel.
        this.f_96541_.m_91152_(new PlayerPickerScreen(this,
                Component.m_237110_("screen.emotestage.choose_group_player", slotIndex + 2),
                this.availablePlayers(), slot.playerId, unavailable, player -> {
            slot.playerId = player.playerId();
            slot.playerName = player.playerName();
            // The old id belongs to the previous player's catalog, so it is dropped; a later
            // rebuild's chooseDefaults picks a default once the new catalog is fresh.
            slot.emoteId = null;
            ClientPacketHandler.requestCatalog(slot.playerId);
        }));
    }

    private void pickDraftEmote(final int slotIndex) {
        if (this.f_96541_ == null) {
            return;
        }

        final DraftSlot slot = this.draftSlots.get(slotIndex);
        // Repeats the freshness part of the button's enabled rule, so a click from an outdated
        // layout cannot open a picker over a missing catalog.
        if (slot.playerId == null || !ClientPacketHandler.hasFreshCatalog(slot.playerId)) {
            return;
        }

        this.f_96541_.m_91152_(new EmotePickerScreen(this,
                Component.m_237110_("screen.emotestage.choose_group_emote", slot.playerName),
                ClientPacketHandler.catalog(slot.playerId), slot.emoteId, info -> slot.emoteId = info.id()));
    }

    private void removeDraftSlot(final int slotIndex) {
        this.draftSlots.get(slotIndex).clear();
        // The slot is emptied at once, but the widgets are rebuilt on the next tick.
        this.needsRebuild = true;
    }

    private void createLobby() {
        if (!this.draftIsValid() || this.selectedHostEmote == null) {
            return;
        }

        // Advertise fresh host options before the server constructs and broadcasts
        // the invite.
        ClientCatalog.refreshAndAdvertise();
        ClientPreferences.remember(this.selectedHostEmote);

        // Only slots holding both a player and an emote are sent; after draftIsValid passes, every
        // occupied slot has an emote, so this filter drops only empty slots.
        final List<StagePackets.LobbyAssignment> assignments = this.draftSlots.stream()
                .filter(slot -> slot.playerId != null && slot.emoteId != null)
                .map(slot -> new StagePackets.LobbyAssignment(slot.playerId, slot.emoteId))
                .toList();

        StageNetwork.sendToServer(new StagePackets.CreateLobbyC2S(this.selectedHostEmote, assignments));
    }

    private void respond(final boolean accepted) {
        final StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        // Without a snapshot there is no lobby id to answer, so nothing is sent.
        if (lobby != null) {
            StageNetwork.sendToServer(new StagePackets.RespondLobbyC2S(lobby.lobbyId(), accepted));
        }
    }

    private void startLobby() {
        final StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        if (lobby != null && ClientPacketHandler.isLocalLobbyHost() && ClientPacketHandler.isLobbyReady()) {
            StageNetwork.sendToServer(new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        }
    }

    /**
     * Sent unconditionally, whatever the local role; both the host's cancel button and a member's
     * leave button call it.
     */
    private void leaveLobby() {
        // StopC2S also serves as "leave/cancel lobby".
        StageNetwork.sendToServer(new StagePackets.StopC2S());
    }

    private void refresh() {
        // Re-advertises local emotes, asks for lobby state and re-requests each occupied slot's
        // catalog; catalog replies reach the screen through the tick handler's revision check.
        ClientCatalog.refreshAndAdvertise();
        StageNetwork.sendToServer(new StagePackets.RequestStateC2S());
        this.draftSlots.stream()
                .filter(slot -> slot.playerId != null)
                .forEach(slot -> ClientPacketHandler.requestCatalog(slot.playerId));
    }

    /**
     * Fails on: no host emote, no invitees, a repeated player id (players.add returns false), a
     * missing emote, a stale catalog, or an emote id absent from that player's catalog. Two slots
     * holding the same player therefore block creation.
     */
    private boolean draftIsValid() {
        if (this.selectedHostEmote == null) {
            return false;
        }

        final List<DraftSlot> selected = this.draftSlots.stream().filter(slot -> slot.playerId != null).toList();
        if (selected.isEmpty() || selected.size() > DRAFT_INVITEE_SLOTS) {
            return false;
        }

        final Set<UUID> players = new HashSet<>();
        for (final DraftSlot slot : selected) {
            if (!players.add(slot.playerId) || slot.emoteId == null || !ClientPacketHandler.hasFreshCatalog(slot.playerId)) {
                return false;
            }
            final List<EmoteInfo> catalog = ClientPacketHandler.catalog(slot.playerId);
            if (catalog.stream().noneMatch(info -> info.id().equals(slot.emoteId))) {
                return false;
            }
        }
        return true;
    }

    private List<StagePackets.PlayerSummary> availablePlayers() {
        final Minecraft minecraft = Minecraft.m_91087_();
        // self is null without a local player; playerId().equals(null) is false, so no one is
        // filtered out in that case.
        final UUID self = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
        return ClientPacketHandler.players().stream()
                .filter(player -> !player.playerId().equals(self))
                .toList();
    }

    /**
     * Builds a new mutable set on each call; pickPlayer removes an entry from it.
     */
    private Set<UUID> selectedPlayers() {
        final Set<UUID> selected = new HashSet<>();
        this.draftSlots.stream()
                .filter(slot -> slot.playerId != null)
                .forEach(slot -> selected.add(slot.playerId));
        return selected;
    }

    private Component hostEmoteLabel() {
        final EmoteInfo emote = this.selectedHostEmote == null
                ? null
                : ClientCatalog.localInfo(this.selectedHostEmote).orElse(null);
        // Shows a dash when no host emote is set or the id no longer resolves in the local
        // catalog.
        return Component.m_237110_("screen.emotestage.group_emote", emote == null ? "—" : emote.name());
    }

    private Component draftPlayerLabel(final int index, final DraftSlot slot) {
        // Uses index + 2 so numbering continues after the host, who is player 1.
        return slot.playerId == null
                ? Component.m_237110_("screen.emotestage.group_add_player", index + 2)
                : Component.m_237110_("screen.emotestage.group_player", index + 2, slot.playerName);
    }

    private Component draftEmoteLabel(final DraftSlot slot) {
        if (slot.playerId == null) {
            return Component.m_237115_("screen.emotestage.group_choose_player_first");
        }
        // Loading takes precedence over any stored id; otherwise an id not found in the cached
        // catalog also renders as a dash.
        if (ClientPacketHandler.isLoading(slot.playerId)) {
            return Component.m_237110_("screen.emotestage.group_emote", Component.m_237115_("screen.emotestage.loading"));
        }

        final EmoteInfo emote = slot.emoteId == null
                ? null
                : ClientPacketHandler.catalog(slot.playerId).stream()
                .filter(info -> info.id().equals(slot.emoteId)).findFirst().orElse(null);
        return Component.m_237110_("screen.emotestage.group_emote", emote == null ? "—" : emote.name());
    }

    private Component sendInvitesLabel() {
        // Counts occupied slots, so the label shows how many invites createLobby would send.
        final long players = this.draftSlots.stream().filter(slot -> slot.playerId != null).count();
        return Component.m_237110_("screen.emotestage.group_send_invites", players);
    }

    private Component lobbyPlayerLabel(final StagePackets.LobbyMember member) {
        // Switch expression with no default, covering the three statuses HOST, ACCEPTED and
        // INVITED.
        final Component status = switch (member.status()) {
            case HOST -> Component.m_237115_("screen.emotestage.group_status.host");
            case ACCEPTED -> Component.m_237115_("screen.emotestage.group_status.accepted");
            case INVITED -> Component.m_237115_("screen.emotestage.group_status.invited");
        };
        return Component.m_237110_("screen.emotestage.group_member", member.playerName(), status);
    }

    private Component lobbySubtitle(final StagePackets.LobbyStateS2C lobby) {
        // waiting counts INVITED members only; e.g. a host, one ACCEPTED and one INVITED give
        // members().size() 3 and waiting 1.
        final long waiting = lobby.members().stream().filter(member -> member.status() == StagePackets.LobbyStatus.INVITED).count();
        final long remaining = ClientPacketHandler.lobbySecondsRemaining();
        // Three cases in order: green ready text for a host whose lobby is ready, then a gold role
        // text naming the emote assigned to a still-INVITED local member, then a gold summary with
        // member count, invited count and seconds remaining.
        if (ClientPacketHandler.isLocalLobbyHost() && ClientPacketHandler.isLobbyReady()) {
            return Component.m_237110_("screen.emotestage.group_ready_subtitle", lobby.members().size(), remaining)
                    .m_130940_(ChatFormatting.GREEN);
        }

        final StagePackets.LobbyMember local = ClientPacketHandler.localLobbyMember();
        if (local != null && local.status() == StagePackets.LobbyStatus.INVITED) {
            return Component.m_237110_("screen.emotestage.group_your_role", local.emote().name(), lobby.members().size(),
                    remaining).m_130940_(ChatFormatting.GOLD);
        }
        return Component.m_237110_("screen.emotestage.group_lobby_subtitle", lobby.members().size(), waiting, remaining)
                .m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Closes the screen once an observed lobby has turned into a local session,
     * and rebuilds the widgets when requested or when a catalog changes.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        final StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        // observedLobbyId keeps a screen that never showed a lobby from closing just because a
        // local session is running.
        if (this.observedLobbyId != null && lobby == null && ClientStageManager.hasLocalSession()) {
            // The lobby has become a live session; close so the lobby UI does not
            // cover gameplay.
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(null);
            }
            return;
        }

        // needsRebuild is cleared first and m_7856_ resets seenRevision, so one change causes one
        // rebuild.
        if (this.needsRebuild || this.seenRevision != ClientPacketHandler.catalogRevision()) {
            this.needsRebuild = false;
            this.m_7856_();
        }
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 13, 0xFFFFFF);
        final StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        // Title at y 13 and subtitle at y 25 both sit above the minimum top of 40; the colour
        // argument is grey in draft mode and a yellow tone when a snapshot exists.
        graphics.m_280653_(this.f_96547_,
                lobby == null ? Component.m_237115_("screen.emotestage.group_setup_subtitle") : this.lobbySubtitle(lobby),
                this.f_96543_ / 2, 25, lobby == null ? 0xA0A0A0 : 0xFFD65A);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Leaving returns to parent instead of closing to no screen.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // Mutable UI-only draft slot; never sent to the server directly.
    private static final class DraftSlot {
        /**
         * Null marks an empty slot; labels, enabled flags, validity and the outgoing assignments
         * all key off it.
         */
        private UUID playerId;
        /**
         * Empty rather than null, matching the value clear() restores.
         */
        private String playerName = "";
        /**
         * An id from this player's remote catalog, not the local one; reset whenever the player
         * changes.
         */
        private UUID emoteId;

        /**
         * Empties the slot but keeps it in draftSlots, so slot numbering and captured indexes do
         * not shift.
         */
        private void clear() {
            this.playerId = null;
            this.playerName = "";
            this.emoteId = null;
        }
    }
}
