// Stand-in for Minecraft's CompoundTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); } // put

    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); } // putByte

    public void m_128405_(String key, int v) { tags.put(key, IntTag.valueOf(v)); } // putInt

    public void m_128356_(String key, long v) { tags.put(key, LongTag.valueOf(v)); } // putLong

    public void m_128350_(String key, float v) { tags.put(key, FloatTag.valueOf(v)); } // putFloat

    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); } // putDouble

    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); } // putString

    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.valueOf((byte) (v ? 1 : 0))); } // putBoolean

    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); } // putLongArray

    public void m_128362_(String key, UUID id) { // putUUID
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag t && t.getAsArray().length == 4;
    }

    public UUID m_128342_(String key) { // getUUID
        if (!m_128403_(key)) throw new IllegalArgumentException("Not a UUID: " + key);
        int[] a = ((IntArrayTag) tags.get(key)).getAsArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public Tag m_128423_(String key) { return tags.get(key); } // get

    public byte m_128435_(String key) { // getTagType
        Tag t = tags.get(key);
        return t == null ? 0 : t.m_7060_();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    public boolean m_128425_(String key, int type) { // contains(key, type); 99 = any number
        int id = m_128435_(key);
        return id == type || type == 99 && id >= 1 && id <= 6;
    }

    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys

    public void m_128473_(String key) { tags.remove(key); } // remove

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.byteValue(); } // getByte

    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.intValue(); } // getInt

    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0 : n.longValue(); } // getLong

    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0 : n.floatValue(); } // getFloat

    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0 : n.doubleValue(); } // getDouble

    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean

    public String m_128461_(String key) { // getString
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public long[] m_128467_(String key) { // getLongArray
        return tags.get(key) instanceof LongArrayTag t ? t.getAsArray() : new long[0];
    }

    public CompoundTag m_128469_(String key) { // getCompound
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) { // getList(key, elementType)
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    public byte m_7060_() { return 10; }

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        // Each entry is written as key, then type byte, then payload, after a leading count.
        // Minecraft writes type, name and payload per entry and closes with an end tag, so the two
        // layouts can't read each other.
        out.writeInt(tags.size());
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            NbtIo.writeString(out, e.getKey());
            out.writeByte(e.getValue().m_7060_());
            e.getValue().write(out);
        }
    }

    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    public int hashCode() { return tags.hashCode(); }

    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
