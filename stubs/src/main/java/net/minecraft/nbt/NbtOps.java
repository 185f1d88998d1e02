// Stand-in for Minecraft's NbtOps (written for this project): converts tags to and from Gson JSON, which is what the
// stand-in codecs read and write.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps(); // INSTANCE

    protected NbtOps() { }

    public JsonElement toJson(Tag tag) {
        if (tag == null) return JsonNull.INSTANCE;
        if (tag instanceof NumericTag n) return new JsonPrimitive(n.value());
        if (tag instanceof StringTag) return new JsonPrimitive(tag.m_7916_());
        if (tag instanceof CompoundTag c) {
            JsonObject o = new JsonObject();
            for (String key : c.m_128431_()) o.add(key, toJson(c.m_128423_(key)));
            return o;
        }
        JsonArray a = new JsonArray();
        if (tag instanceof ListTag l) for (Tag t : l) a.add(toJson(t));
        else if (tag instanceof ByteArrayTag b) for (byte x : b.getAsArray()) a.add(x);
        else if (tag instanceof IntArrayTag i) for (int x : i.getAsArray()) a.add(x);
        else if (tag instanceof LongArrayTag l) for (long x : l.getAsArray()) a.add(x);
        return a;
    }

    public Tag fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return new CompoundTag();
        if (json.isJsonObject()) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) c.m_128365_(e.getKey(), fromJson(e.getValue()));
            return c;
        }
        if (json.isJsonArray()) {
            ListTag l = new ListTag();
            for (JsonElement e : json.getAsJsonArray()) l.add(fromJson(e));
            return l;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return ByteTag.valueOf((byte) (p.getAsBoolean() ? 1 : 0));
        if (p.isString()) return StringTag.m_129297_(p.getAsString());
        Number n = p.getAsNumber();
        double d = n.doubleValue();
        // Whole numbers written without a dot become int, or long past int range, and other
        // numbers become double. So byte, short and float tags come back as int or double after
        // toJson.
        if (d == Math.rint(d) && !p.getAsString().contains(".")) {
            long v = n.longValue();
            return v == (int) v ? IntTag.valueOf((int) v) : LongTag.valueOf(v);
        }
        return DoubleTag.valueOf(d);
    }
}
