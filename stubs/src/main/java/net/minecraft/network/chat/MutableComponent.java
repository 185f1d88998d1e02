// Stand-in for Minecraft's MutableComponent (written for this project): a literal text or a translation key with
// arguments, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    final String text;
    final String key;
    final Object[] args;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public Style m_7383_() { return style; }

    public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_7220_(Component sibling) { // append
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); } // append(String)

    public MutableComponent m_130948_(Style style) { // setStyle
        this.style = style;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) { return m_130948_(change.apply(style)); } // withStyle

    public MutableComponent m_130940_(ChatFormatting format) { return m_130948_(style.m_131157_(format)); } // withStyle

    public MutableComponent m_130944_(ChatFormatting... formats) { // withStyle
        Style s = style;
        for (ChatFormatting f : formats) s = s.m_131157_(f);
        return m_130948_(s);
    }

    public MutableComponent m_6881_() { // copy
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.style = style;
        for (Component sibling : siblings) copy.siblings.add(sibling.m_6881_());
        return copy;
    }

    public String getString() {
        StringBuilder b = new StringBuilder();
        if (key == null) b.append(text);
        else {
            // A translatable gives its key followed by each argument after a space, where
            // Minecraft formats the key's translation with the arguments.
            b.append(key);
            for (Object a : args) b.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        for (Component sibling : siblings) b.append(sibling.getString());
        return b.toString();
    }

    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    /**
     * Gives the JSON form, unlike Minecraft's debug text.
     */
    public String toString() { return Component.Serializer.m_130703_(this); }
}
