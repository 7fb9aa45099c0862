/*
 * Shows a searchable, paged list of players, leaving out an excluded set, and passes the clicked
 * player to a callback before returning to the parent screen. Search edits and the page arrows
 * only set a flag. On the next tick every widget is rebuilt, which refilters the list, clamps the
 * page and lays out the rows again. The number of rows per page comes from the screen height, and
 * the footer buttons and page text are placed from that count.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.StagePackets;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlayerPickerScreen extends Screen {
    private final Screen parent;
    private final List<StagePackets.PlayerSummary> players;
    private final UUID selected;
    private final Set<UUID> excluded;
    private final Consumer<StagePackets.PlayerSummary> selection;
    private EditBox search;
    private String query = "";
    private int page;
    private int rows;
    private List<StagePackets.PlayerSummary> visible = List.of();
    private boolean needsRebuild;

    public PlayerPickerScreen(Screen parent, Component title, List<StagePackets.PlayerSummary> players,
                              UUID selected, Set<UUID> excluded, Consumer<StagePackets.PlayerSummary> selection) {
        super(title);
        this.parent = parent;
        // The player list and the exclusion set are copied, so later changes by the caller do not
        // alter what is shown.
        this.players = List.copyOf(players);
        this.selected = selected;
        this.excluded = Set.copyOf(excluded);
        this.selection = selection;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        int center = f_96543_ / 2;
        // Between 3 and 9 rows of 22 pixels fit between the search box and the footer. For
        // example, a height of 300 gives (300 - 116) / 22 = 8 rows.
        rows = Math.max(3, Math.min(9, (f_96544_ - 116) / 22));
        search = new EditBox(f_96547_, center - 172, 34, 344, 20,
                Component.m_237115_("screen.emotestage.search_players"));
        search.m_94199_(128);
        search.m_257771_(Component.m_237115_("screen.emotestage.search_players_hint").m_130940_(ChatFormatting.DARK_GRAY));
        // Restores the typed text, because the box itself is recreated on every rebuild.
        search.m_94144_(query);
        // The responder is attached after the text is restored, so restoring it does not schedule
        // another rebuild. Any edit returns to the first page.
        search.m_94151_(value -> { query = value; page = 0; rebuild(); });
        m_142416_(search);
        populateRows(center);

        // The footer row sits just below the last player row. With 8 rows it is at 60 + 176 = 236.
        int footer = 60 + rows * 22;
        Button previous = m_142416_(Button.m_253074_(Component.m_237113_("←"), button -> {
            if (page > 0) { page--; rebuild(); }
        }).m_252987_(center - 172, footer, 50, 20).m_253136_());
        previous.f_93623_ = page > 0;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(center - 116, footer, 232, 20).m_253136_());
        // The page total is captured at build time. It stays correct because every change to the
        // results rebuilds the widgets.
        int pages = pageCount();
        Button next = m_142416_(Button.m_253074_(Component.m_237113_("→"), button -> {
            if (page + 1 < pages) { page++; rebuild(); }
        }).m_252987_(center + 122, footer, 50, 20).m_253136_());
        next.f_93623_ = page + 1 < pages;
        // The search box gets focus so that typing goes straight into it.
        m_264313_(search);
        search.m_93692_(true);
    }

    private void populateRows(int center) {
        visible = filtered();
        // The page is pulled back to the last one, since the rows per page may have changed since
        // it was chosen; the last page may be short, so its end is clamped to the list size.
        page = Math.min(page, pageCount() - 1);
        // For example, page 1 with 8 rows shows indices 8 to 15, or fewer if the list ends sooner.
        int from = page * rows;
        int to = Math.min(visible.size(), from + rows);
        for (int index = from, row = 0; index < to; index++, row++) {
            StagePackets.PlayerSummary player = visible.get(index);
            // The currently selected player is marked with a check, but it can still be picked
            // again.
            String prefix = player.playerId().equals(selected) ? "✓ " : "";
            Component label = Component.m_237110_("screen.emotestage.player_picker_entry",
                    prefix + player.playerName(), player.emoteCount());
            m_142416_(Button.m_253074_(label, button -> choose(player))
                    .m_252987_(center - 172, 60 + row * 22, 344, 20).m_253136_());
        }
    }

    private List<StagePackets.PlayerSummary> filtered() {
        // Surrounding spaces are ignored. Names match case-insensitively, while the id matches as
        // a substring of its lowercase text. An empty needle keeps every player who is not
        // excluded.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // Name ties are broken by id, so the order, and therefore the contents of each page, stays
        // the same across rebuilds.
        return players.stream()
                .filter(player -> !excluded.contains(player.playerId()))
                .filter(player -> needle.isEmpty()
                        || player.playerName().toLowerCase(Locale.ROOT).contains(needle)
                        || player.playerId().toString().contains(needle))
                .sorted(Comparator.comparing(StagePackets.PlayerSummary::playerName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(StagePackets.PlayerSummary::playerId))
                .toList();
    }

    private void choose(StagePackets.PlayerSummary player) {
        // The callback runs before the parent screen is shown again.
        selection.accept(player);
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    // The widgets are rebuilt on the next tick.
    private void rebuild() { needsRebuild = true; }

    private int pageCount() {
        // Ceiling division with a floor of one page, so an empty result still reads page 1 of 1.
        // For example, 17 players at 8 rows gives 24 / 8 = 3 pages.
        return Math.max(1, (visible.size() + rows - 1) / rows);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 15, 0xFFFFFF);
        int pages = pageCount();
        // A single result uses a key without a count and passes only the page and total. Every
        // other result count also passes the count.
        String key = visible.size() == 1
                ? "screen.emotestage.result_page"
                : "screen.emotestage.results_page";
        Component footer = visible.size() == 1
                ? Component.m_237110_(key, page + 1, pages)
                : Component.m_237110_(key, visible.size(), page + 1, pages);
        // Drawn 23 pixels below the top of the footer buttons, which sit at 60 + rows * 22.
        graphics.m_280653_(f_96547_, footer, f_96543_ / 2, 58 + rows * 22 + 25, 0xA0A0A0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (needsRebuild) {
            // The flag is cleared and the widgets are rebuilt once, from the current query and
            // page, so several edits in one tick cost a single rebuild.
            needsRebuild = false;
            m_7856_();
        }
    }

    @Override
    public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(parent); }

    @Override
    public boolean m_7043_() { return false; }
}
