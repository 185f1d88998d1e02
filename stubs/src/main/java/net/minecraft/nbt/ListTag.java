// Stand-in for Minecraft's ListTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type;

    public Tag get(int i) { return items.get(i); }

    public int size() { return items.size(); }

    public Tag set(int i, Tag tag) {
        check(tag);
        return items.set(i, tag);
    }

    public void add(int i, Tag tag) {
        check(tag);
        items.add(i, tag);
    }

    public Tag remove(int i) {
        Tag old = items.remove(i);
        if (items.isEmpty()) type = 0;
        return old;
    }

    private void check(Tag tag) {
        // An id 0 tag is accepted here; Minecraft's ListTag refuses it.
        if (type != 0 && tag.m_7060_() != type) throw new UnsupportedOperationException("Mixed list element types");
        type = tag.m_7060_();
    }

    public CompoundTag m_128728_(int i) { // getCompound
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128778_(int i) { // getString
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    public int m_7264_() { return type; } // getElementType

    public byte m_7060_() { return 9; }

    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.m_6426_());
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    public String m_7916_() { return toString(); }

    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) b.append(i == 0 ? "" : ",").append(items.get(i));
        return b.append(']').toString();
    }
}
