/*
 * Presents eleven pages of six labelled server commands as a two-column button grid with Back,
 * Previous and Next controls. m_7856_ builds buttons for the current page and marks host-only
 * actions unusable for players without permission level 2. run either sends the chosen command or
 * opens chat prefilled with it. m_88315_ draws the panel, the page title from TITLES and hint
 * text, and m_7379_ goes back to the screen that opened this one.
 */
package dev.sollevan.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A quiet control deck. It submits the same server commands a player could
 * type.
 */
public final class ChaosControlsScreen extends Screen {
    /**
     * host marks actions that need permission level 2. command is sent as written, unless it
     * starts with a slash; then it is only placed in the chat box for the player to finish.
     */
    private record Action(String label, String command, boolean host) {}

    /**
     * Each inner list fills one page. The grid lays its cards out as rows of two, so six actions
     * make three rows and a seventh would add a fourth row below them. The same command may appear
     * on several pages; each button just sends its own string.
     */
    private static final List<List<Action>> PAGES = List.of(
            List.of(
                    new Action("Chest duos", "chaos party chestduos", true),
                    new Action("Speed duos", "chaos party speedduos", true),
                    new Action("Chaos duos", "chaos party chaosduos", true),
                    new Action("Free for all", "chaos party freeforall", true),
                    new Action("Show settings", "chaos settings", false),
                    new Action("Start round", "startround", true)),
            List.of(
                    new Action("Round settings", "chaos settings", false),
                    new Action("My stats", "chaos stats", false),
                    new Action("Leaderboard", "chaos leaderboard", false),
                    new Action("Collection", "chaos collection", false),
                    new Action("Start round", "startround", true),
                    new Action("Stop / restore", "stopround", true)),
            List.of(
                    new Action("Classic preset", "chaos preset load classic", true),
                    new Action("Quickplay preset", "chaos preset load quickplay", true),
                    new Action("Duos preset", "chaos preset load duos", true),
                    new Action("Mayhem preset", "chaos preset load mayhem", true),
                    new Action("List presets", "chaos preset list", false),
                    new Action("Edit a setting...", "/chaos settings set ", true)),
            List.of(
                    new Action("Structure loot", "chaos mode structures", true),
                    new Action("Random blocks", "chaos mode randomblocks", true),
                    new Action("Lucky Block Chaos", "chaos mode chaos", true),
                    new Action("Solo teams", "chaos teams solo", true),
                    new Action("Teams of two", "chaos teams 2", true),
                    new Action("Random teams", "chaos teams random", true)),
            List.of(
                    new Action("List arenas", "chaos arena list", false),
                    new Action("Random arena", "chaos arena random", true),
                    new Action("Natural terrain", "chaos arena natural", true),
                    new Action("Colosseum", "chaos arena colosseum", true),
                    new Action("Crossroads", "chaos arena crossroads", true),
                    new Action("Skyshard Isles", "chaos arena skyisles", true)),
            List.of(
                    new Action("Ember Forge", "chaos arena emberforge", true),
                    new Action("Frostkeep", "chaos arena frostkeep", true),
                    new Action("Sunken Ruins", "chaos arena sunkenruins", true),
                    new Action("Overgrown Temple", "chaos arena overgrowth", true),
                    new Action("Rift Bridges", "chaos arena riftbridges", true),
                    new Action("Edit arena size...", "/chaos settings set radius ", true)),
            List.of(
                    new Action("No mutator", "chaos mutator off", true),
                    new Action("Speed", "chaos mutator speed", true),
                    new Action("Night battle", "chaos mutator night", true),
                    new Action("Low gravity", "chaos mutator lowgravity", true),
                    new Action("Bulwark", "chaos mutator bulwark", true),
                    new Action("Random mutator", "chaos mutator random", true)),
            List.of(
                    new Action("Supply drops on", "chaos drops on", true),
                    new Action("Supply drops off", "chaos drops off", true),
                    new Action("Loot: 15 min", "chaos time 15", true),
                    new Action("Loot: 30 min", "chaos time 30", true),
                    new Action("Loot: 45 min", "chaos time 45", true),
                    new Action("All commands", "chaos help", false)),
            List.of(
                    new Action("Temperate world", "chaos settings set world temperate", true),
                    new Action("Desert frontier", "chaos settings set world frontier", true),
                    new Action("Snowy world", "chaos settings set world snowy", true),
                    new Action("Normal loot", "chaos settings set lootboost 1", true),
                    new Action("Double loot", "chaos settings set lootboost 2", true),
                    new Action("Triple loot", "chaos settings set lootboost 3", true)),
            List.of(
                    new Action("Start speed round", "speedround", true),
                    new Action("Speedrun preset", "chaos preset load speedrun", true),
                    new Action("Start random round", "randomround", true),
                    new Action("Challenge idea", "chaos surprise", false),
                    new Action("Hype countdown", "chaos hype", true),
                    new Action("Show settings", "chaos settings", false)),
            List.of(
                    new Action("Lobby games menu", "lobby games", false),
                    new Action("Crystal Run parkour", "lobby parkour", false),
                    new Action("Crystal Smash", "lobby smash", false),
                    new Action("Lobby records", "lobby records", false),
                    new Action("Stop lobby game", "lobby quit", false),
                    new Action("Border: shrink / fixed", "/chaos settings set border ", true)));

    /**
     * Indexed by the same page number as PAGES, so both lists must stay the same length; a page
     * without a title would make m_88315_ throw on TITLES[page].
     */
    private static final String[] TITLES = {"Party setup", "Round & stats",
            "Presets", "Mode & teams", "Battlefields", "More battlefields",
            "Mutators", "Looting", "World & loot boost", "Quick fun",
            "Lobby games & border"};

    private final Screen parent;
    /**
     * Zero-based page index. It is kept between rebuilds, so the buttons built in m_7856_ come
     * from PAGES.get(page).
     */
    private int page;

    public ChaosControlsScreen(Screen parent) {
        super(Component.m_237113_("Crystal Chaos controls"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Permission level 2 marks a host.
        boolean host = f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20310_(2);
        // Cards sit in two columns with a 10-pixel gap. With f_96543_ = 300, cardW = (300 - 46) /
        // 2 = 127 and left = 150 - 127 - 5 = 18, so the second column spans 155 to 282, leaving 18
        // on each side. cardW is capped at 190.
        int cardW = Math.min(190, (f_96543_ - 46) / 2);
        int left = f_96543_ / 2 - cardW - 5;
        // top is never less than 66: for example, f_96544_ = 240 gives (240 - 112) / 2 = 64, which
        // is raised to 66.
        int top = Math.max(66, (f_96544_ - 112) / 2);
        List<Action> actions = PAGES.get(page);
        for (int i = 0; i < actions.size(); i++) {
            Action action = actions.get(i);
            // Action i goes to column i % 2 and row i / 2, so action 3 sits at left + cardW + 10,
            // top + 28.
            CrystalButton button = m_142416_(new CrystalButton(
                    left + (i % 2) * (cardW + 10), top + (i / 2) * 28,
                    cardW, 22, action.label(), false, ignored -> run(action)));
            // A host-only action is left unusable for a player without permission level 2; every
            // non-host action stays usable.
            button.f_93623_ = !action.host() || host;
        }
        m_142416_(new CrystalButton(12, f_96544_ - 28, 60, 20, "Back", false,
                button -> m_7379_()));
        m_142416_(new CrystalButton(f_96543_ / 2 - 65, f_96544_ - 28, 60, 20,
                "Previous", false, button -> {
            // floorMod wraps backwards, so Previous on page 0 goes to page 10 rather than -1. Next
            // uses the plain remainder to wrap page 10 back to 0.
            page = Math.floorMod(page - 1, PAGES.size());
            m_232761_();
        }));
        m_142416_(new CrystalButton(f_96543_ / 2 + 5, f_96544_ - 28, 60, 20,
                "Next", false, button -> {
            page = (page + 1) % PAGES.size();
            m_232761_();
        }));
    }

    private void run(Action action) {
        // Repeats the permission check made when the buttons were built, and also returns quietly
        // when there is no connection or player, so nothing is sent in those cases.
        if (f_96541_.m_91403_() == null || f_96541_.f_91074_ == null
                || (action.host() && !f_96541_.f_91074_.m_20310_(2))) return;
        if (action.command().startsWith("/")) {
            // Prefilled commands such as "/chaos settings set radius " end with a space and are
            // not sent here; the player types the value and sends it from chat.
            f_96541_.m_91152_(new ChatScreen(action.command()));
        } else {
            f_96541_.m_91403_().m_246623_(action.command());
            // Chat shows the server's feedback.
            f_96541_.m_91152_(new ChatScreen(""));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        Glass.scrim(g, f_96543_, f_96544_);
        Glass.surface(g, 8, 8, f_96543_ - 16, f_96544_ - 46, 8,
                Glass.PANEL,
                Glass.EDGE);
        // Shows the title with a one-based counter; for example, page index 4 reads "Battlefields
        // 5/11".
        g.m_280137_(f_96547_, TITLES[page] + "  " + (page + 1) + "/"
                + PAGES.size(), f_96543_ / 2, 20,
                CrystalTheme.rgb(CrystalTheme.ACCENT));
        // Only the first page shows the duos hint; every other page shows the general instruction.
        g.m_280137_(f_96547_, page == 0
                ? "Duos suit four players. Choose, then start."
                : "Choose an action. Server feedback opens in chat.", f_96543_ / 2,
                37, 0xC1D0DE);
        g.m_280137_(f_96547_, "Host changes require an idle round.", f_96543_ / 2,
                49, 0x9CAFC4);
        // Called last so whatever the superclass draws appears over the panel and text.
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public void m_7379_() {
        // Reopens the screen given to the constructor.
        f_96541_.m_91152_(parent);
    }
}
