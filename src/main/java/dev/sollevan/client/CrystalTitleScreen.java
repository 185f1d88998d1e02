/*
 * Replaces the vanilla title screen with a left-hand column of crystal buttons drawn over
 * CrystalBackdrop. m_7856_ lays out the column from the screen size and stores left and
 * columnWidth, which m_88315_ reuses to place the title and footer. m_86600_ counts ticks for the
 * backdrop's motes. The join and multiplayer buttons are active only when m_91400_ returns true,
 * and joinFriends checks this again.
 */
package dev.sollevan.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModList;

public final class CrystalTitleScreen extends TitleScreen {
    /**
     * Incremented once per screen tick and passed to the backdrop with the partial tick, so motes
     * move smoothly between ticks.
     */
    private long ticks;
    private int left;
    private int columnWidth;

    @Override
    protected void m_7856_() {
        // For a 480-pixel-wide screen, left = max(18, 26) = 26 and columnWidth = min(230, max(142,
        // 240 - 26)) = 214.
        left = Math.max(18, this.f_96543_ / 18);
        columnWidth = Math.min(230, Math.max(142, this.f_96543_ / 2 - left));
        // The column is anchored 151 pixels above the bottom but never above y = 86. Its rows span
        // 121 pixels: 24 + 5 for Join, then 20 + 4 for each later row.
        int y = Math.max(86, this.f_96544_ - 151);
        CrystalButton join = this.m_142416_(new CrystalButton(
                left, y, columnWidth, 24, "Join friends", true, button -> joinFriends()));
        // f_93623_ controls whether the button reacts to clicks, and follows m_91400_.
        join.f_93623_ = this.f_96541_.m_91400_();
        join.m_257544_(Tooltip.m_257550_(Component.m_237113_(this.f_96541_.m_91400_()
                ? "Enter your friends' server address and join."
                : "Multiplayer is unavailable for this account.")));
        y += 29;
        CrystalButton multi = this.m_142416_(new CrystalButton(
                left, y, columnWidth, 20, "Multiplayer", false, button -> this.f_96541_.m_91152_(
                this.f_96541_.f_91066_.f_92083_
                        ? new JoinMultiplayerScreen(this)
                        : new SafetyScreen(this))));
        multi.f_93623_ = this.f_96541_.m_91400_();
        y += 24;
        this.m_142416_(new CrystalButton(left, y, columnWidth, 20, "Singleplayer", false,
                button -> this.f_96541_.m_91152_(new SelectWorldScreen(this))));
        y += 24;
        // Paired rows split the column with a 6-pixel gap, and the right button takes the
        // remainder so odd widths still fill the column: 215 gives 104 and 105.
        int half = (columnWidth - 6) / 2;
        this.m_142416_(new CrystalButton(left, y, half, 20, "Guide", false,
                button -> this.f_96541_.m_91152_(new ChaosGuideScreen(this))));
        this.m_142416_(new CrystalButton(left + half + 6, y, columnWidth - half - 6, 20, "Mods", false,
                button -> this.f_96541_.m_91152_(new ModListScreen(this))));
        y += 24;
        this.m_142416_(new CrystalButton(left, y, half, 20, "Options", false,
                button -> this.f_96541_.m_91152_(new OptionsScreen(this, this.f_96541_.f_91066_))));
        this.m_142416_(new CrystalButton(left + half + 6, y, columnWidth - half - 6, 20, "Quit", false,
                button -> this.f_96541_.m_91395_()));

        // The top-right toggle relabels itself after flipping the preference, so its text always
        // shows the current state.
        this.m_142416_(new CrystalButton(this.f_96543_ - 98, 12, 86, 18, motionLabel(), false, button -> {
            MenuPreferences.toggleMotion();
            button.m_93666_(Component.m_237113_(motionLabel()));
        }));
        this.m_142416_(new CrystalButton(this.f_96543_ - 98, 34, 86, 18, "Visuals", false,
                button -> this.f_96541_.m_91152_(new ComfortScreen(this))));
    }

    private static String motionLabel() { return MenuPreferences.motion() ? "Motion: on" : "Motion: off"; }

    private void joinFriends() {
        // The repeated check means a direct call cannot open the friends screen while m_91400_ is
        // false.
        if (!this.f_96541_.m_91400_()) return;
        this.f_96541_.m_91152_(new FriendsServerScreen(this));
    }

    @Override public void m_86600_() { ticks++; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        CrystalBackdrop.render(g, this.f_96543_, this.f_96544_, mouseX, mouseY, ticks, partialTick);
        // The title sits 222 pixels above the bottom but no higher than y = 22, with the tagline
        // 10 pixels above it.
        int titleY = Math.max(22, this.f_96544_ - 222);
        g.m_280056_(this.f_96547_, "LOOT. CLASH. REPEAT.", left + 1, titleY - 10, 0xA8C6D8, false);
        // Wide columns get a scale of 3 and narrower ones 2.5. The push and pop confine the scale
        // to the title, so "CHAOS" at y 11 lands 33 pixels down at scale 3.
        float scale = columnWidth >= 190 ? 3.0F : 2.5F;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, titleY + 4, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(this.f_96547_, Component.m_237113_("CRYSTAL").m_130940_(ChatFormatting.BOLD),
                0, 0, 0xD9FFFF, true);
        g.m_280614_(this.f_96547_, Component.m_237113_("CHAOS").m_130940_(ChatFormatting.BOLD),
                0, 11, 0xBA91FA, true);
        g.m_280168_().m_85849_();

        // Only the child widgets are drawn here, after the backdrop and title, rather than through
        // the inherited render.
        for (var child : this.f_169369_) child.m_88315_(g, mouseX, mouseY, partialTick);
        String version = ModList.get().getModContainerById("sollevan")
                .map(mod -> mod.getModInfo().getVersion().toString()).orElse("");
        g.m_280056_(this.f_96547_, "Crystal Chaos " + version, left, this.f_96544_ - 10, 0x96ACBF, false);
        String credit = "Created by mossfern";
        int creditX = this.f_96543_ - this.f_96547_.m_92895_(credit) - 12;
        // The credit is drawn only when it starts more than 8 pixels right of the version text, so
        // narrow screens never show the two overlapping.
        if (creditX > left + this.f_96547_.m_92895_("Crystal Chaos " + version) + 8) {
            g.m_280056_(this.f_96547_, credit, creditX, this.f_96544_ - 10, 0xA9B9CD, false);
        }
    }

    /**
     * The screen's narration title.
     */
    @Override public Component m_142562_() { return Component.m_237113_("Crystal Chaos main menu"); }
}
