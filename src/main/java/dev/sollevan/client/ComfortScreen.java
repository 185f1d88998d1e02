/*
 * Shows a screen of three toggle buttons for MenuPreferences, each with a caption line drawn under
 * it, plus a Back button that returns to the screen given to the constructor. Each press flips one
 * preference and relabels its button from the stored value. m_7856_ and m_88315_ each compute the
 * same top offset, so the captions stay lined up with the buttons.
 */
package dev.sollevan.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ComfortScreen extends Screen {
    /**
     * Screen shown again by m_7379_, which the Back button also calls.
     */
    private final Screen parent;

    public ComfortScreen(Screen parent) {
        super(Component.m_237113_("Visuals & comfort"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The column is at most 250 wide with a margin of 20 on each side, and top is centred but
        // never above 54. For example, f_96543_ 400 and f_96544_ 300 give width 250, left 75 and
        // top 84, with rows at 84, 126 and 168.
        int width = Math.min(250, this.f_96543_ - 40);
        int left = (this.f_96543_ - width) / 2;
        int top = Math.max(54, (this.f_96544_ - 132) / 2);
        this.m_142416_(new CrystalButton(left, top, width, 22, glowLabel(), false, button -> {
            // Toggle first, then rebuild the label, so the text shows the new value rather than
            // the old one.
            MenuPreferences.toggleChestGlow();
            button.m_93666_(Component.m_237113_(glowLabel()));
        }));
        this.m_142416_(new CrystalButton(left, top + 42, width, 22, fireLabel(), false, button -> {
            MenuPreferences.toggleLowFire();
            button.m_93666_(Component.m_237113_(fireLabel()));
        }));
        this.m_142416_(new CrystalButton(left, top + 84, width, 22, motionLabel(), false, button -> {
            MenuPreferences.toggleMotion();
            button.m_93666_(Component.m_237113_(motionLabel()));
        }));
        this.m_142416_(new CrystalButton(
                this.f_96543_ / 2 - 50, this.f_96544_ - 28, 100, 20, "Back", false, button -> m_7379_()));
    }

    private static String glowLabel() { return "Chest rarity glow: " + (MenuPreferences.chestGlow() ? "on" : "off"); }
    private static String fireLabel() { return "Low fire: " + (MenuPreferences.lowFire() ? "on" : "off"); }
    private static String motionLabel() { return "Motion: " + (MenuPreferences.motion() ? "on" : "off"); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With f_91073_ null, the full CrystalBackdrop is drawn with zero time arguments;
        // otherwise only a scrim is drawn over what is behind.
        if (this.f_96541_.f_91073_ == null) {
            CrystalBackdrop.render(g, this.f_96543_, this.f_96544_, mouseX, mouseY, 0L, 0.0F);
        } else {
            Glass.scrim(g, this.f_96543_, this.f_96544_);
        }
        Glass.surface(g, 8, 8, this.f_96543_ - 16, this.f_96544_ - 44, 8, Glass.PANEL, Glass.EDGE);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, CrystalTheme.rgb(CrystalTheme.ACCENT));

        // Must stay the same formula as in m_7856_. Captions sit at top+26, +68 and +110, which is
        // 4 below each 22-high button (84+22+4 = 110 in the example above).
        int top = Math.max(54, (this.f_96544_ - 132) / 2);
        g.m_280137_(this.f_96547_, "Tier colors around container loot",
                this.f_96543_ / 2, top + 26, 0xC1D0DE);
        g.m_280137_(this.f_96547_, "Keep flames below your main view",
                this.f_96543_ / 2, top + 68, 0xC1D0DE);
        g.m_280137_(this.f_96547_, "Off keeps menu and rarity effects still",
                this.f_96543_ / 2, top + 110, 0xC1D0DE);
        // Called last, so whatever the superclass draws lands above the panel and the captions.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Switches back to the stored parent screen.
     */
    @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
}
