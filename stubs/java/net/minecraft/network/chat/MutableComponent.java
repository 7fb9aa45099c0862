// Stand-in for Minecraft 1.20.1's MutableComponent, not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args.clone();
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Each format is appended to a list, so repeated or conflicting ones all stay; the game's
     * withStyle merges them into one Style, where a later color replaces an earlier one.
     */
    public MutableComponent m_130940_(ChatFormatting style) {
        styles.add(style);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.styles.addAll(styles);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            Object[] resolved = new Object[args.length];
            for (int i = 0; i < args.length; i++) resolved[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            out.append(Language.getInstance().format(key, resolved));
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** Host: the styles applied, in order. */
    public List<ChatFormatting> styles() { return styles; }
    String text() { return text; }
    /** Host: the translation key, or null for literal text. */
    public String key() { return key; }
    Object[] args() { return args; }
    List<Component> siblings() { return siblings; }

    @Override
    public String toString() { return getString(); }
}
