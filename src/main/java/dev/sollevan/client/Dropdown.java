/*
 * Implements a single-choice dropdown whose closed field is drawn and toggled like any widget,
 * while the option list is painted by renderOverlay and hit-tested by overlayClicked. The list
 * shows and takes presses only when a caller invokes those two methods. open holds the logical
 * state, while unfold and hover are eased copies that only the field's render advances, so the
 * list keeps painting while it folds away after closing. Picking a row updates selected, closes
 * the list and then fires onSelect.
 */
package dev.sollevan.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * A glass dropdown: the widget itself draws the closed field, and the option
 * list is painted separately by {@link #renderOverlay}.
 */
public final class Dropdown extends AbstractWidget {
    /**
     * Height of one option row; the whole list is values.size() * ROW plus 3px of padding above
     * and below.
     */
    public static final int ROW = 18;

    private final List<String> values;
    private final Function<String, String> labels;
    private final Consumer<String> onSelect;
    /**
     * The starting value is taken as given; only select checks that a value is in the list.
     */
    private String selected;
    private boolean open;
    /**
     * Eased open progress from 0 to 1; it drives the list's revealed height and the chevron flip.
     */
    private float unfold;
    private float hover;
    /**
     * Row under the cursor during the last overlay paint, or -1 when there is none.
     */
    private int hoveredRow = -1;
    private long lastFrame = Util.m_137550_();

    public Dropdown(
        int x,
        int y,
        int width,
        int height,
        Component message,
        List<String> values,
        Function<String, String> labels,
        String selected,
        Consumer<String> onSelect
    ) {
        super(x, y, width, height, message);
        // Kept as an immutable copy, so later edits to the caller's list don't change the options
        // and values() can return it directly. List.copyOf also rejects null entries.
        this.values = List.copyOf(values);
        this.labels = labels;
        this.selected = selected;
        this.onSelect = onSelect;
    }

    public boolean isOpen() {
        return open;
    }

    public String selected() {
        return selected;
    }

    public List<String> values() {
        return values;
    }

    /** Collapses the list without firing the select callback. */
    public void close() {
        open = false;
    }

    /** Selects a known value, closes the list and notifies the callback. */
    public void select(String value) {
        // Unknown values are ignored without changing state or firing the callback.
        if (!values.contains(value)) {
            return;
        }
        selected = value;
        open = false;
        // The callback runs last, so it already sees selected() equal to value and the list
        // closed.
        onSelect.accept(value);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Disabled fields ignore the click; otherwise each click flips the list open or closed.
        if (f_93623_) {
            open = !open;
        }
    }

    /** Plays the standard button click. */
    @Override
    public void m_7435_(SoundManager soundManager) {
        soundManager.m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The field stays highlighted while the list is open, even when the cursor is over the
        // list.
        boolean hovered = f_93623_ && (m_198029_() || open);
        hover = Glass.ease(hover, hovered ? 1f : 0f, lastFrame);
        // Both eases measure from the same lastFrame, so it is updated only after both have run.
        unfold = Glass.ease(unfold, open ? 1f : 0f, lastFrame);
        lastFrame = Util.m_137550_();
        Glass.card(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_ ? hover : 0f, open);
        Font font = Minecraft.m_91087_().f_91062_;
        int color = f_93623_ ? CrystalTheme.rgb(CrystalTheme.TEXT) : CrystalTheme.rgb(CrystalTheme.TEXT_DISABLED);
        graphics.m_280056_(
            font,
            font.m_92834_(labels.apply(selected), f_93618_ - 26),
            m_252754_() + 8,
            m_252907_() + (f_93619_ - 8) / 2,
            color,
            false);
        // The 26px taken off the label width above covers the 8px left padding and this chevron
        // area on the right.
        int chevronX = m_252754_() + f_93618_ - 11;
        int chevronY = m_252907_() + f_93619_ / 2;
        int chevronColor = f_93623_ ? CrystalTheme.rgb(CrystalTheme.TEXT_MUTED) : color;
        // The chevron flips once unfold passes halfway. Three small rects form a downward V while
        // the list is folded and an upward V while it is unfolded.
        if (unfold < 0.5f) {
            graphics.m_280509_(chevronX - 3, chevronY - 1, chevronX - 1, chevronY, chevronColor);
            graphics.m_280509_(chevronX - 1, chevronY, chevronX + 2, chevronY + 1, chevronColor);
            graphics.m_280509_(chevronX + 2, chevronY - 1, chevronX + 4, chevronY, chevronColor);
        } else {
            graphics.m_280509_(chevronX - 3, chevronY + 1, chevronX - 1, chevronY + 2, chevronColor);
            graphics.m_280509_(chevronX - 1, chevronY, chevronX + 2, chevronY + 1, chevronColor);
            graphics.m_280509_(chevronX + 2, chevronY + 1, chevronX + 4, chevronY + 2, chevronColor);
        }
    }

    /** Paints the option list below the field. */
    public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        // The list keeps painting during the fold-away after closing, and stops only once it is
        // both closed and almost fully folded.
        if (unfold <= 0.01f && !open) {
            hoveredRow = -1;
            return;
        }
        int fullHeight = values.size() * ROW + 6;
        // Reveal the list by clipping it to a growing height rather than scaling it.
        int shown = Math.max(4, Math.round(fullHeight * Glass.easeOut(unfold)));
        int listY = m_252907_() + f_93619_ + 2;
        graphics.m_280588_(m_252754_(), listY, m_252754_() + f_93618_, listY + shown);
        // The surface is drawn at full height, and the clip above hides whatever lies past the
        // revealed part.
        Glass.surface(graphics, m_252754_(), listY, f_93618_, fullHeight, 5, 0xF20F141C, Glass.EDGE_HOVER);
        Font font = Minecraft.m_91087_().f_91062_;
        hoveredRow = -1;
        for (int i = 0; i < values.size(); i++) {
            int rowY = listY + 3 + i * ROW;
            // Rows respond to the cursor only while open, so a closing list shows no hover
            // highlight.
            boolean hovered = open && mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= rowY && mouseY < rowY + ROW;
            boolean picked = values.get(i).equals(selected);
            if (hovered) {
                hoveredRow = i;
                Glass.rounded(graphics, m_252754_() + 3, rowY, f_93618_ - 6, ROW, 3, Glass.CARD_HOVER);
            }
            if (picked) {
                graphics.m_280509_(m_252754_() + 3, rowY + 4, m_252754_() + 5, rowY + ROW - 4, CrystalTheme.ACCENT);
            }
            graphics.m_280056_(
                font,
                font.m_92834_(labels.apply(values.get(i)), f_93618_ - 20),
                m_252754_() + 10,
                rowY + 5,
                CrystalTheme.rgb(picked || hovered ? 0xFFFFFFFF : CrystalTheme.TEXT),
                false);
        }
        // This ends the clip started before the surface, so later drawing is not cut to the list
        // area.
        graphics.m_280618_();
    }

    /**
     * Handles a press while the list is open: a row selects its value, and a
     * press outside both the field and the list closes it. A press on the
     * field itself is left to the widget. Returns whether the press was
     * consumed.
     */
    public boolean overlayClicked(double mouseX, double mouseY) {
        // A closed list consumes nothing, so the press falls through to other widgets.
        if (!open) {
            return false;
        }
        int listY = m_252907_() + f_93619_ + 2;
        boolean inField = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
            && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        if (inField) {
            // A press on the field is left unconsumed, so the field's own click handler can toggle
            // the list.
            return false;
        }
        boolean inList = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
            && mouseY >= listY && mouseY < listY + values.size() * ROW + 6;
        if (inList) {
            // Rows start 3px into the list, so mouseY 25px below listY gives floor(22 / 18) = row
            // 1. Presses in the top or bottom padding compute -1 or values.size() and are consumed
            // without selecting.
            int row = (int) Math.floor((mouseY - listY - 3) / ROW);
            if (row >= 0 && row < values.size()) {
                // The row press plays the same click sound that m_7435_ plays for the field.
                Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
                select(values.get(row));
            }
            return true;
        }
        // A press anywhere else closes the list without selecting and still reports the press as
        // consumed.
        open = false;
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narrates as "message: label", passing the selected value through the label function.
        output.m_169146_(
            NarratedElementType.TITLE,
            Component.m_237113_(m_6035_().getString() + ": " + labels.apply(selected)));
    }
}
