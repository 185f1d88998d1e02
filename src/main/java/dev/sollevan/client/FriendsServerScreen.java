/*
 * Shows an address field with a "Save & join" button and a back button. The typed text lives in
 * draft, which starts as the address remembered in MenuPreferences and is put back into the field
 * each time m_7856_ rebuilds the widgets. Every edit updates draft and re-evaluates canJoin to
 * enable or disable the join button. Joining saves the address, then hands a new ServerData to
 * ConnectScreen with this screen passed as the first argument. Closing returns to parent.
 */
package dev.sollevan.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Direct-connection screen that remembers the last server address. */
public final class FriendsServerScreen extends Screen {
    private final Screen parent;
    private EditBox address;
    private CrystalButton join;
    /**
     * Read once, when the screen is constructed, and not again on rebuilds.
     */
    private String draft = MenuPreferences.address();

    public FriendsServerScreen(Screen parent) {
        super(Component.m_237113_("Play with friends"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The field is at most 300px wide and leaves at least 24px on each side. Its top is half
        // the height minus 26, but never above 76.
        int width = Math.min(300, f_96543_ - 48);
        int left = (f_96543_ - width) / 2;
        int top = Math.max(76, f_96544_ / 2 - 26);
        address = new EditBox(f_96547_, left, top, width, 22, Component.m_237113_("Server address"));
        address.m_94199_(255);
        address.m_94144_(draft);
        address.m_94151_(value -> {
            draft = value;
            // join is assigned only after this responder is registered, so the guard keeps an
            // early edit from touching it.
            if (join != null) {
                join.f_93623_ = canJoin();
            }
        });
        m_142416_(address);
        join = m_142416_(new CrystalButton(
            left,
            top + 32,
            width,
            24,
            "Save & join",
            true,
            button -> connect()));
        // Sets the starting enabled state from the restored draft.
        join.f_93623_ = canJoin();
        m_142416_(new CrystalButton(
            f_96543_ / 2 - 50,
            f_96544_ - 32,
            100,
            22,
            "Back",
            false,
            button -> m_7379_()));
        m_264313_(address);
    }

    private boolean canJoin() {
        // Requires f_96541_.m_91400_() to be true and an address that is non-blank, has no
        // whitespace anywhere and passes ServerAddress.m_171867_; for example, "my host" fails on
        // its space.
        return f_96541_.m_91400_()
            && !draft.isBlank()
            && draft.chars().noneMatch(Character::isWhitespace)
            && ServerAddress.m_171867_(draft);
    }

    private void connect() {
        // Checked again so a press can never connect with an address canJoin rejects.
        if (!canJoin()) {
            return;
        }
        // Saved before connecting, so the address is remembered whatever happens during the
        // connection.
        MenuPreferences.setAddress(draft);
        ServerData server = new ServerData("Crystal Chaos", draft, false);
        ConnectScreen.m_278792_(
            this, f_96541_, ServerAddress.m_171864_(draft), server, false);
    }

    @Override
    public void m_86600_() {
        address.m_94120_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        CrystalBackdrop.render(graphics, f_96543_, f_96544_, mouseX, mouseY, 0L, 0f);
        graphics.m_280509_(8, 8, f_96543_ - 8, f_96544_ - 42, CrystalTheme.PANEL);
        graphics.m_280653_(
            f_96547_,
            f_96539_,
            f_96543_ / 2,
            24,
            CrystalTheme.rgb(CrystalTheme.ACCENT));
        graphics.m_280137_(
            f_96547_,
            "Enter the address from your server host.",
            f_96543_ / 2,
            44,
            CrystalTheme.rgb(CrystalTheme.TEXT));
        graphics.m_280056_(
            f_96547_,
            "Server address",
            address.m_252754_(),
            address.m_252907_() - 13,
            0xB8CDDE,
            false);
        graphics.m_280137_(
            f_96547_,
            "Remembered on this computer.",
            f_96543_ / 2,
            address.m_252907_() + 66,
            0xA9BDCF);
        // Widgets are drawn last, on top of the backdrop, panel and labels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
