/*
 * Draws a dashboard action as a glass card that fades toward a hovered look, with a left accent
 * bar, an optional square preview image, and a title with an optional second detail line. Each
 * render first advances the hover fade using the time since the previous render, so hover and
 * lastFrame carry state from frame to frame. The layout is then derived from the button's current
 * width (f_93618_) and height (f_93619_) alone.
 */
package dev.sollevan.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Rounded glass button for a dashboard action, with an optional preview image and detail line. */
public final class DashboardButton extends Button {
    private final String detail;
    private final boolean selected;
    private final ResourceLocation preview;
    /**
     * Fade progress from 0 (resting) to 1 (hovered); only the render method changes it.
     */
    private float hover;
    /**
     * Clock value of the previous render; Glass.ease uses it so the fade step scales with elapsed
     * time rather than with frame count.
     */
    private long lastFrame = Util.m_137550_();

    public DashboardButton(
        int x,
        int y,
        int width,
        int height,
        String title,
        String detail,
        boolean selected,
        ResourceLocation preview,
        OnPress onPress
    ) {
        super(x, y, width, height, Component.m_237113_(title), onPress, f_252438_);
        this.detail = detail;
        this.selected = selected;
        this.preview = preview;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hover counts only while f_93623_ is set, so a disabled button fades back to rest even
        // under the cursor.
        boolean active = f_93623_ && m_198029_();
        hover = Glass.ease(hover, active ? 1f : 0f, lastFrame);
        // Updated only after the ease call, which needs the old value to measure the gap since the
        // last frame.
        lastFrame = Util.m_137550_();
        Glass.card(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_ ? hover : 0f, selected);

        // A selected button gets the full accent bar. Otherwise the bar's alpha is 153 times hover
        // (76 at hover 0.5), and it is skipped below 0.01.
        if (selected) {
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 4, m_252754_() + 3, m_252907_() + f_93619_ - 4, CrystalTheme.ACCENT);
        } else if (hover > 0.01f) {
            graphics.m_280509_(
                m_252754_() + 1, m_252907_() + 4, m_252754_() + 3, m_252907_() + f_93619_ - 4,
                CrystalTheme.withAlpha(CrystalTheme.ACCENT, (int) (153 * hover)));
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // Buttons under 36px tall, or with an empty detail, show only a centred title: height 24
        // puts it 8px down. Otherwise the title sits 10px above the middle and the detail 13px
        // below the title.
        boolean oneLine = f_93619_ < 36 || detail.isEmpty();
        int textX = m_252754_() + (f_93618_ > 28 ? 10 : 0);
        // The preview is a square of height minus 10, with a 5px margin above and below, and the
        // text then shifts right by its size plus 8. Height 40 gives a 30px preview and a 38px
        // shift.
        if (preview != null && f_93619_ >= 36) {
            int previewSize = f_93619_ - 10;
            Glass.rounded(graphics, textX, m_252907_() + 5, previewSize, previewSize, 3, 0x66000000);
            graphics.m_280163_(preview, textX, m_252907_() + 5, 0, 0, previewSize, previewSize,
                previewSize, previewSize);
            textX += previewSize + 8;
        }
        // This is the space left before an 8px right margin, floored at 8 so truncation never gets
        // a negative width.
        int textWidth = Math.max(8, m_252754_() + f_93618_ - textX - 8);
        String title = font.m_92834_(m_6035_().getString(), textWidth);
        int titleY = m_252907_() + (oneLine
            ? (f_93619_ - 8) / 2
            : f_93619_ / 2 - 10);
        int titleColour = f_93623_ ? CrystalTheme.rgb(CrystalTheme.TEXT) : CrystalTheme.rgb(CrystalTheme.TEXT_DISABLED);
        // Buttons 28px wide or less have no left padding and centre the title on the button
        // instead.
        if (f_93618_ <= 28) {
            graphics.m_280137_(font, title, m_252754_() + f_93618_ / 2, titleY, titleColour);
        } else {
            graphics.m_280056_(font, title, textX, titleY, titleColour, false);
        }
        if (!oneLine) {
            graphics.m_280056_(font, font.m_92834_(detail, textWidth),
                textX, titleY + 13, CrystalTheme.rgb(CrystalTheme.TEXT_MUTED), false);
        }
    }

    /** Rounded rectangle with a 6px corner radius. */
    public static void rounded(GuiGraphics graphics, int x, int y, int w, int h, int colour) {
        Glass.rounded(graphics, x, y, w, h, 6, colour);
    }
}
