// Stand-in for Minecraft's EditBox (written for this project).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // setValue: ignored unless the filter accepts it; cut to the max length
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public String m_94155_() { return value; } // getValue

    // setMaxLength
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; } // setResponder

    public void m_94153_(Predicate<String> filter) { this.filter = filter; } // setFilter

    public void m_94186_(boolean editable) { this.editable = editable; } // setEditable

    /**
     * Key and character input are not handled anywhere in this stub, so typing changes nothing and
     * only setValue or setMaxLength alter the text, whereas Minecraft's EditBox edits at a cursor.
     */
    public void m_94120_() {} // tick (cursor blink)

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(font, font.m_92834_(value, f_93618_ - 8), m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2,
                editable ? 0xE0E0E0 : 0x707070, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(m_6035_().getString() + ": " + value));
    }
}
