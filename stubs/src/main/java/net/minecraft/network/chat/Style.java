// Stand-in for Minecraft's Style (written for this project): immutable; every "with" returns a changed copy.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null); // EMPTY

    /**
     * Colors are only ChatFormatting values here, where Minecraft's Style holds a TextColor that
     * can be any RGB color. There are no insertion or font fields either.
     */
    final ChatFormatting color;
    final Boolean bold, italic, underlined, strikethrough, obfuscated;
    final ClickEvent clickEvent;
    final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style m_131140_(ChatFormatting c) { // withColor
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131136_(Boolean b) { // withBold
        return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131155_(Boolean b) { // withItalic
        return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_131162_(Boolean b) { // withUnderlined
        return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_178522_(Boolean b) { // withStrikethrough
        return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent);
    }

    public Style m_178524_(Boolean b) { // withObfuscated
        return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent);
    }

    public Style m_131142_(ClickEvent e) { // withClickEvent
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent);
    }

    public Style m_131144_(HoverEvent e) { // withHoverEvent
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e);
    }

    public Style m_131157_(ChatFormatting f) { // applyFormat
        return switch (f) {
            case RESET -> f_131099_;
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case OBFUSCATED -> m_178524_(true);
            default -> m_131140_(f);
        };
    }

    public boolean equals(Object o) {
        return o instanceof Style s && color == s.color && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent);
    }

    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
}
