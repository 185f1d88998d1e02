// Stand-in for Minecraft's StringTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { return new StringTag(value); } // valueOf

    public byte m_7060_() { return 8; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return value; }

    public void write(DataOutput out) throws IOException { NbtIo.writeString(out, value); }

    public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    public int hashCode() { return value.hashCode(); }

    public String toString() { return quote(value); }

    /**
     * Always quotes with double quotes and escapes " and \. Minecraft switches to single quotes
     * when the text holds a double quote.
     */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
