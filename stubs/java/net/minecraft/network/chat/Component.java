// Stand-in for Minecraft 1.20.1's Component, not the real class: literal and translatable text with siblings
// and a ChatFormatting style, resolved through Language; Serializer writes it as JSON and reads it back.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/**
 * Only literal and translatable text exist here; the game's score, selector, keybind and nbt
 * contents have no counterpart.
 */
public interface Component {
    String getString();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent m_237119_() { return m_237113_(""); }

    final class Serializer {
        public static String toJson(Component component) {
            return write(component).toString();
        }

        public static MutableComponent fromJson(String json) {
            return read(JsonParser.parseString(json).getAsJsonObject());
        }

        private static JsonObject write(Component component) {
            MutableComponent source = (MutableComponent) component;
            JsonObject json = new JsonObject();
            if (source.key() == null) {
                json.addProperty("text", source.text());
            } else {
                json.addProperty("translate", source.key());
                JsonArray with = new JsonArray();
                // Arguments that are not components travel as their text, as the game does.
                for (Object arg : source.args()) {
                    if (arg instanceof Component argument) with.add(write(argument));
                    else with.add(String.valueOf(arg));
                }
                json.add("with", with);
            }
            // Formatting is written as a "styles" array of ChatFormatting names, not the game's
            // color and bold fields, so only JSON this stub wrote reads back.
            JsonArray styles = new JsonArray();
            source.styles().forEach(style -> styles.add(style.name()));
            json.add("styles", styles);
            JsonArray extra = new JsonArray();
            source.siblings().forEach(sibling -> extra.add(write(sibling)));
            json.add("extra", extra);
            return json;
        }

        private static MutableComponent read(JsonObject json) {
            MutableComponent result;
            // Here read expects the "with", "styles" and "extra" arrays that write always emits,
            // so game JSON that leaves them out fails, though the game treats them as optional.
            if (json.has("translate")) {
                List<Object> args = new ArrayList<>();
                for (JsonElement arg : json.getAsJsonArray("with")) args.add(arg.isJsonObject() ? read(arg.getAsJsonObject()) : arg.getAsString());
                result = m_237110_(json.get("translate").getAsString(), args.toArray());
            } else {
                result = m_237113_(json.get("text").getAsString());
            }
            json.getAsJsonArray("styles").forEach(style -> result.m_130940_(ChatFormatting.valueOf(style.getAsString())));
            json.getAsJsonArray("extra").forEach(sibling -> result.m_7220_(read(sibling.getAsJsonObject())));
            return result;
        }

        private Serializer() {}
    }
}
