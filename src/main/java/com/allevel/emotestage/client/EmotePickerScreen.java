/*
 * Lets the player pick one emote from a fixed copy of the catalog, narrowing it by a search query
 * and a cycling filter (all, favorites, recent) and splitting the result into pages. Button
 * handlers only change query, filter or page and set needsRebuild; the tick override then runs the
 * init method again, which recreates every widget from those fields. Choosing an emote records it
 * as recent, passes it to the consumer and returns to the parent screen.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.EmoteInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EmotePickerScreen extends Screen {
    private final Screen parent;
    private final List<EmoteInfo> catalog;
    private final UUID selected;
    private final Consumer<EmoteInfo> selection;
    private EditBox search;
    private Filter filter = Filter.ALL;
    private String query = "";
    private int page;
    private int rows;
    private List<EmoteInfo> visible = List.of();
    private boolean needsRebuild;

    public EmotePickerScreen(Screen parent, Component title, List<EmoteInfo> catalog,
                             UUID selected, Consumer<EmoteInfo> selection) {
        super(title);
        this.parent = parent;
        this.catalog = List.copyOf(catalog);
        this.selected = selected;
        this.selection = selection;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        int center = f_96543_ / 2;
        // Rows per page come from the screen height and are clamped to 3..9. For example, (300 -
        // 116) / 22 = 8 rows.
        rows = Math.max(3, Math.min(9, (f_96544_ - 116) / 22));
        search = new EditBox(f_96547_, center - 172, 34, 258, 20,
                Component.m_237115_("screen.emotestage.search"));
        search.m_94199_(128);
        search.m_257771_(Component.m_237115_("screen.emotestage.search_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The saved query is put back into the new box, so the search text survives each rebuild.
        search.m_94144_(query);
        search.m_94151_(value -> {
            query = value;
            page = 0;
            rebuild();
        });
        m_142416_(search);
        m_142416_(Button.m_253074_(filter.label(), button -> {
            filter = filter.next();
            page = 0;
            rebuild();
        }).m_252987_(center + 90, 34, 82, 20).m_253136_());

        populateRows(center);
        int footer = 60 + rows * 22;
        // pages is read after populateRows. Each rebuild recreates these buttons, so the count
        // captured by the lambdas matches the list they page through.
        Button previous = m_142416_(Button.m_253074_(Component.m_237113_("←"), button -> {
            if (page > 0) {
                page--;
                rebuild();
            }
        }).m_252987_(center - 172, footer, 50, 20).m_253136_());
        previous.f_93623_ = page > 0;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"),
                button -> m_7379_()).m_252987_(center - 116, footer, 232, 20).m_253136_());
        int pages = pageCount();
        Button next = m_142416_(Button.m_253074_(Component.m_237113_("→"), button -> {
            if (page + 1 < pages) {
                page++;
                rebuild();
            }
        }).m_252987_(center + 122, footer, 50, 20).m_253136_());
        next.f_93623_ = page + 1 < pages;
        m_264313_(search);
        search.m_93692_(true);
    }

    private void populateRows(int center) {
        visible = filtered();
        // The page is pulled back to the last one, since the list or the rows per page may have
        // changed since it was chosen; the last page may be short, so its end is clamped.
        page = Math.min(page, pageCount() - 1);
        // For example, page 2 with 8 rows and 19 matches shows indices 16 to 18, which is three
        // rows.
        int from = page * rows;
        int to = Math.min(visible.size(), from + rows);
        int row = 0;
        for (int index = from; index < to; index++, row++) {
            EmoteInfo emote = visible.get(index);
            int y = 60 + row * 22;
            String prefix = emote.id().equals(selected) ? "✓ " : "";
            m_142416_(Button.m_253074_(Component.m_237113_(prefix + emote.name()),
                            button -> choose(emote))
                    .m_252987_(center - 172, y, 314, 20).m_253136_());
            boolean favorite = ClientPreferences.isFavorite(emote.id());
            // Toggling a star rebuilds the screen, so the star and the favorites filter update
            // together.
            m_142416_(Button.m_253074_(Component.m_237113_(favorite ? "★" : "☆"),
                            button -> {
                                ClientPreferences.toggleFavorite(emote.id());
                                rebuild();
                            })
                    .m_252987_(center + 144, y, 28, 20).m_253136_());
        }
    }

    private List<EmoteInfo> filtered() {
        // The needle matches the name case-insensitively, or any part of the lowercase UUID text.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        Set<UUID> favorites = ClientPreferences.favorites();
        List<UUID> recents = ClientPreferences.recents();
        List<EmoteInfo> result = new ArrayList<>();
        for (EmoteInfo emote : catalog) {
            if (filter == Filter.FAVORITES && !favorites.contains(emote.id())) continue;
            if (filter == Filter.RECENT && !recents.contains(emote.id())) continue;
            if (needle.isEmpty() || emote.name().toLowerCase(Locale.ROOT).contains(needle)
                    || emote.id().toString().contains(needle)) result.add(emote);
        }
        if (filter == Filter.RECENT) {
            // Recent results keep the order of the recents list. If an id appears twice in it, its
            // later index wins.
            Map<UUID, Integer> order = new HashMap<>();
            for (int index = 0; index < recents.size(); index++)
                order.put(recents.get(index), index);
            result.sort(Comparator.comparingInt(emote -> order
                    .getOrDefault(emote.id(), Integer.MAX_VALUE)));
        } else {
            // The id breaks ties between names that are equal ignoring case, so the order is
            // stable from one rebuild to the next.
            result.sort(Comparator.comparing(EmoteInfo::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(EmoteInfo::id));
        }
        return List.copyOf(result);
    }

    private void choose(EmoteInfo emote) {
        ClientPreferences.remember(emote.id());
        selection.accept(emote);
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    private void rebuild() {
        needsRebuild = true;
    }

    private int pageCount() {
        // This is a ceiling division with a floor of 1. For example, 19 matches with 8 rows gives
        // 3 pages, and no matches still gives 1, so page 0 stays valid.
        return Math.max(1, (visible.size() + rows - 1) / rows);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 15, 0xFFFFFF);
        int pages = pageCount();
        // The singular key takes only the page numbers, and the plural key also takes the result
        // count. For example, 19 results on the first page gives (19, 1, 3).
        String key = visible.size() == 1
                ? "screen.emotestage.result_page"
                : "screen.emotestage.results_page";
        Component footer = visible.size() == 1
                ? Component.m_237110_(key, page + 1, pages)
                : Component.m_237110_(key, visible.size(), page + 1, pages);
        graphics.m_280653_(f_96547_, footer, f_96543_ / 2, 58 + rows * 22 + 25, 0xA0A0A0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Widgets are recreated here on the next tick, not inside the button or search callbacks
        // that asked for it.
        if (needsRebuild) {
            needsRebuild = false;
            m_7856_();
        }
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private enum Filter {
        ALL("screen.emotestage.filter.all"),
        FAVORITES("screen.emotestage.filter.favorites"),
        RECENT("screen.emotestage.filter.recent");

        private final String translationKey;

        Filter(String translationKey) {
            this.translationKey = translationKey;
        }

        private Component label() {
            return Component.m_237115_(translationKey);
        }

        /**
         * Cycles ALL → FAVORITES → RECENT and back to ALL.
         */
        private Filter next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }
}
