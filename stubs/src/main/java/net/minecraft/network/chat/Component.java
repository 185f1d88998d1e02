// Stand-in for Minecraft's Component (written for this project). MutableComponent is the only implementation.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;

public interface Component extends FormattedText, Message {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); } // literal

    static MutableComponent m_237119_() { return m_237113_(""); } // empty

    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); } // translatable

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); } // translatable with args

    Style m_7383_(); // getStyle

    List<Component> m_7360_(); // getSiblings

    MutableComponent m_6881_(); // copy

    class Serializer {
        private Serializer() { }

        public static String m_130703_(Component component) { return toJsonTree(component).toString(); } // toJson

        public static MutableComponent m_130701_(String json) { // fromJson
            return json == null ? null : fromJsonTree(JsonParser.parseString(json));
        }

        public static JsonElement toJsonTree(Component component) {
            MutableComponent c = (MutableComponent) component;
            JsonObject o = new JsonObject();
            if (c.key == null) o.addProperty("text", c.text);
            else {
                o.addProperty("translate", c.key);
                if (c.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : c.args) with.add(a instanceof Component ac ? toJsonTree(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            }
            Style s = c.m_7383_();
            if (s.color != null) o.addProperty("color", s.color.getName());
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
            if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
            if (s.clickEvent != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.clickEvent.getAction().name().toLowerCase(java.util.Locale.ROOT));
                click.addProperty("value", s.clickEvent.getValue());
                o.add("clickEvent", click);
            }
            if (s.hoverEvent != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", s.hoverEvent.getAction().getName());
                hover.add("contents", toJsonTree(s.hoverEvent.getValue(HoverEvent.Action.f_130831_)));
                o.add("hoverEvent", hover);
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.m_7360_()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = fromJsonTree(e);
                    if (out == null) out = part;
                    else out.m_7220_(part);
                }
                return out == null ? m_237119_() : out;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) args.add(fromJsonTree(e));
                c = m_237110_(o.get("translate").getAsString(), args.toArray());
            } else c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.f_131099_;
            // Only named colors are read here, while Minecraft also accepts "#RRGGBB" hex colors.
            if (o.has("color")) s = s.m_131140_(ChatFormatting.getByName(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)),
                        click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Only show_text is kept here; Minecraft also reads show_item and show_entity,
                // which this stub drops.
                if ("show_text".equals(hover.get("action").getAsString()))
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromJsonTree(hover.get("contents"))));
            }
            c.m_130948_(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.m_7220_(fromJsonTree(e));
            return c;
        }
    }
}
