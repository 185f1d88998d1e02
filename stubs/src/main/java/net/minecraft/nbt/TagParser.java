// Stand-in for Minecraft's TagParser (written for this project): reads SNBT text such as {a:1b,b:"x",c:[1,2],d:[I;1,2]}.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?");
    private final String input;
    private int pos;

    private TagParser(String input) { this.input = input; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException { // parseTag
        TagParser p = new TagParser(text);
        p.skip();
        if (p.peek() != '{') throw p.error("Expected '{'");
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        SimpleCommandExceptionType type = new SimpleCommandExceptionType(Component.m_237113_(message));
        return new CommandSyntaxException(type, Component.m_237113_(message), input, pos);
    }

    private char peek() { return pos < input.length() ? input.charAt(pos) : '\0'; }

    private void skip() { while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean unquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0;
    }

    private String string() throws CommandSyntaxException {
        skip();
        char q = peek();
        if (q == '"' || q == '\'') {
            pos++;
            StringBuilder b = new StringBuilder();
            while (pos < input.length()) {
                char c = input.charAt(pos++);
                // Any character after a backslash is kept as is. Minecraft's reader allows only a
                // backslash or the quote character there and rejects other escapes.
                if (c == '\\' && pos < input.length()) b.append(input.charAt(pos++));
                else if (c == q) return b.toString();
                else b.append(c);
            }
            throw error("Unclosed quoted string");
        }
        int start = pos;
        while (pos < input.length() && unquoted(input.charAt(pos))) pos++;
        if (start == pos) throw error("Expected a key or value");
        return input.substring(start, pos);
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(string());
        return scalar(string());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            String key = string();
            expect(':');
            tag.m_128365_(key, value());
            skip();
            if (peek() == ',') pos++;
            else {
                expect('}');
                return tag;
            }
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        char kind = peek();
        if ((kind == 'B' || kind == 'I' || kind == 'L') && pos + 1 < input.length() && input.charAt(pos + 1) == ';') {
            pos += 2;
            List<Tag> items = elements();
            try {
                // Any numeric element is narrowed to the array's kind, so [L;1,2] loads and
                // [B;300] gives the byte 44. Minecraft requires each element to already have the
                // array's type, such as 1L or 1b.
                if (kind == 'B') {
                    byte[] a = new byte[items.size()];
                    for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) items.get(i)).byteValue();
                    return new ByteArrayTag(a);
                }
                if (kind == 'I') return new IntArrayTag(items.stream().mapToInt(t -> ((NumericTag) t).intValue()).toArray());
                return new LongArrayTag(items.stream().mapToLong(t -> ((NumericTag) t).longValue()).toArray());
            } catch (ClassCastException e) {
                throw error("Array elements must be numbers");
            }
        }
        ListTag list = new ListTag();
        for (Tag t : elements()) {
            if (!list.isEmpty() && list.m_7264_() != t.m_7060_()) throw error("Mixed element types in list");
            list.add(t);
        }
        return list;
    }

    private List<Tag> elements() throws CommandSyntaxException {
        List<Tag> items = new ArrayList<>();
        skip();
        if (peek() == ']') {
            pos++;
            return items;
        }
        while (true) {
            items.add(value());
            skip();
            if (peek() == ',') pos++;
            else {
                expect(']');
                return items;
            }
        }
    }

    private static Tag scalar(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.equals("true")) return ByteTag.valueOf((byte) 1);
        if (lower.equals("false")) return ByteTag.valueOf((byte) 0);
        try {
            char suffix = lower.charAt(lower.length() - 1);
            String body = s.substring(0, s.length() - 1);
            switch (suffix) {
                case 'b': if (INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body)); break;
                case 's': if (INT.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body)); break;
                case 'l': if (INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body)); break;
                case 'f': if (DECIMAL.matcher(body.toLowerCase(Locale.ROOT)).matches()) return FloatTag.valueOf(Float.parseFloat(body)); break;
                case 'd': if (DECIMAL.matcher(body.toLowerCase(Locale.ROOT)).matches()) return DoubleTag.valueOf(Double.parseDouble(body)); break;
                default: break;
            }
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            // DECIMAL also matches digits with no dot, so 05 or 1e5 become doubles here. Minecraft
            // needs a dot for an unsuffixed double and keeps such text as a string.
            if (DECIMAL.matcher(lower).matches()) return DoubleTag.valueOf(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            // out of range: kept as text
        }
        return StringTag.m_129297_(s);
    }
}
