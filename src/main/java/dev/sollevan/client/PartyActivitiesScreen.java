/*
 * Shows a three-tab party panel (map vote, favorites, watch targets) built from server state that
 * arrives through PartyActivitiesChannel. Each state request or user action gets a fresh request
 * id and sets the pending flag. accept takes only the reply whose id matches the latest request,
 * then rebuilds every button through widgets. A tick counter retries replies more than 60 ticks
 * late, polls every 20 ticks while idle, and drops all state when the connection changes. Layout
 * fields computed in m_7856_ are shared by the card-grid helpers, the pagers and the render
 * method.
 */
package dev.sollevan.client;

import dev.sollevan.network.PartyActivitiesChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public final class PartyActivitiesScreen extends Screen {
    public static final String CLOSE_LABEL = "Close";
    private final Screen parent;
    private Connection connection;
    /**
     * Last accepted server state. It is null before the first matching reply and after a
     * connection change, and every state-dependent button is gated on it.
     */
    private PartyActivitiesChannel.State state;
    /**
     * Id of the newest outgoing message. Replies carrying any other id are ignored, so a late
     * reply to an earlier request cannot overwrite a newer one.
     */
    private int requestId;
    /**
     * True from a send until its matching reply, a timeout or a failed send. It blocks act and
     * disables most buttons.
     */
    private boolean pending;
    /**
     * Marks the in-flight message as a user action rather than a refresh, so the action's feedback
     * is always shown.
     */
    private boolean actionPending;
    private int ticks;
    private int sentAt;
    /**
     * Tick until which feedback from routine refreshes may not replace the current message.
     */
    private int feedbackUntil;
    private String feedback = "Connecting to party controls...";
    /**
     * 0 is the vote tab, 1 is favorites and 2 is watch. page indexes the client-side card pages,
     * while favoritePage is the server-side favorites page.
     */
    private int tab;
    private int page;
    private int favoritePage;
    private int x;
    private int y;
    private int w;
    private int h;
    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int bodyH;
    /**
     * Static, so ids keep rising across screen instances and a reply meant for an earlier screen
     * is not mistaken for a new one.
     */
    private static int sequence;

    public PartyActivitiesScreen(Screen parent, boolean spectator) {
        super(Component.m_237113_("Crystal Chaos party hub"));
        this.parent = parent;
        // Spectators open straight onto the Watch tab.
        this.tab = spectator ? 2 : 0;
    }

    public static void open(Screen parent, boolean spectator) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing when m_91403_ returns null.
        if (minecraft.m_91403_() != null)
            minecraft.m_91152_(new PartyActivitiesScreen(parent, spectator));
    }

    public PartyActivitiesChannel.State currentState() {
        return state;
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 760x440 and keeps an 8 px margin per side. For example, a 400 px
        // wide window gives w = 384 and x = 8.
        w = Math.min(760, f_96543_ - 16);
        h = Math.min(440, f_96544_ - 16);
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        bodyX = x + 12;
        bodyY = y + 80;
        bodyW = w - 24;
        // The body starts 80 px below the panel top and leaves 66 px for the footer, but is never
        // shorter than 40.
        bodyH = Math.max(40, h - 146);
        Connection activeConnection = f_96541_.m_91403_() == null ? null : f_96541_.m_91403_()
                .m_104910_();
        // A different connection discards the cached state and the in-flight flag, so another
        // server's data is never shown.
        if (activeConnection != connection) {
            connection = activeConnection;
            state = null;
            pending = false;
        }
        if (connection != null) {
            PartyActivitiesChannel.setClientListener(connection, this::accept);
            // Requests only when nothing is cached or in flight, so re-running this layout code
            // keeps the existing state.
            if (state == null && !pending) request();
        }
        widgets();
    }

    private void widgets() {
        // All buttons are re-added on every call, so this runs after any state, tab or page
        // change.
        m_169413_();
        String[] titles = {"Map vote", "Favorites", "Watch"};
        // Three tabs plus two 4 px gaps span w - 24. For example, w = 384 gives tabs 117 wide,
        // ending at x + 12 + 2 * 121 + 117 = x + 371 = x + w - 13.
        int tabWidth = (w - 32) / 3;
        for (int index = 0; index < 3; index++) {
            int selected = index;
            button(x + 12 + index * (tabWidth + 4), y + 49, tabWidth, 23, titles[index], "", tab == index,
                    () -> {
                        // selected is a per-iteration copy so each lambda keeps its own tab index.
                        // Switching tabs restarts paging.
                        tab = selected;
                        page = 0;
                        widgets();
                    });
        }
        button(x + w - 66, y + 8, 56, 21, CLOSE_LABEL, "", false, this::m_7379_);
        if (state != null && state.available()) {
            if (tab == 0) votes();
            else if (tab == 1) favorites();
            else targets();
        }
        int footer = y + h - 54;
        DashboardButton favorite = button(x + 12, footer, Math.min(174, (w - 32) / 2), 23,
                "Favorite last battlefield", "", false,
                () -> act(PartyActivitiesChannel.ActionKind.FAVORITE_LAST, state.lastRecipeId()));
        // Stays false while state is null, which matters because the click lambda reads
        // state.lastRecipeId().
        favorite.f_93623_ = state != null && state.canFavorite() && !pending;
        favorite.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Save the original layout of your latest completed match. Explosions and player edits are never saved. Generated maps reserve at least eight seats.")));
        if (tab == 0) {
            // The label follows the vote state. The click lambda re-reads voteActive, but widgets
            // is rebuilt on every accept, so both agree.
            String voteLabel = state != null && state.voteActive() ? "Cancel vote" : "Start 30s vote";
            DashboardButton action = button(x + w - Math.min(150, (w - 32) / 2) - 12, footer,
                    Math.min(150, (w - 32) / 2), 23, voteLabel, "", false,
                    () -> act(state.voteActive()
                            ? PartyActivitiesChannel.ActionKind.CANCEL_VOTE
                            : PartyActivitiesChannel.ActionKind.BEGIN_VOTE, ""));
            // Only the host can start or cancel a vote, and only outside an active round.
            action.f_93623_ = state != null && state.canHost() && !state.activeRound() && !pending;
            action.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "The host opens a vote with fresh generated maps, saved favorites and a random choice. Everyone present gets one replaceable vote. Ties are random.")));
        } else {
            button(x + w - 84, footer, 72, 23, "Back", "", false, this::m_7379_);
        }
    }

    private int columns() {
        // Two card columns once the body is at least 360 px wide.
        return bodyW >= 360 ? 2 : 1;
    }

    private int rows() {
        // Each row takes 54 px (a 48 px card plus a 6 px gap), with 22 px kept for the pager. For
        // example, bodyH = 294 gives 272 / 54 = 5 rows.
        return Math.max(1, (bodyH - 22) / 54);
    }

    private int cardWidth() {
        // Splits the width minus the 8 px column gaps. For example, bodyW = 736 with two columns
        // gives (736 - 8) / 2 = 364.
        return (bodyW - (columns() - 1) * 8) / columns();
    }

    private int cardX(int offset) {
        // Offsets fill row by row. In two columns, offset 3 lands in column 1 of row 1.
        return bodyX + offset % columns() * (cardWidth() + 8);
    }

    private int cardY(int offset) {
        return bodyY + offset / columns() * 54;
    }

    private void votes() {
        int perPage = columns() * rows();
        // Ceiling division with at least one page. For example, 11 options at 10 per page give 2
        // pages, and an empty list gives 1.
        int pages = Math.max(1, (state.options().size() + perPage - 1) / perPage);
        // Clamps the page when the list shrank since the last build.
        page = Math.min(page, pages - 1);
        for (int index = page * perPage; index < Math.min(state.options().size(), (page + 1) * perPage); index++) {
            PartyActivitiesChannel.VoteView option = state.options().get(index);
            int offset = index - page * perPage;
            String detail = option.votes() + (option.votes() == 1 ? " vote" : " votes")
                    + (option.blueprint() == null ? " / Random arena" : " / " + option.blueprint().capacity() + " seats");
            DashboardButton button = new DashboardButton(cardX(offset), cardY(offset), cardWidth(), 48,
                    option.label(), detail, state.myVote().equals(option.id()),
                    option.blueprint() == null ? null : ArenaPreviewTextures.get(option.blueprint()),
                    unused -> act(PartyActivitiesChannel.ActionKind.CAST, option.id()));
            // Vote cards are clickable only while a vote runs outside an active round.
            button.f_93623_ = state.voteActive() && !state.activeRound() && !pending;
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(option.blueprint() == null
                    ? "Vote for a surprise battlefield. One vote per player; you can change it before time runs out."
                    : "Vote for this exact layout. The preview is generated from the real recipe. One vote per player; you can change yours.")));
            m_142416_(button);
        }
        localPager(pages);
    }

    private void favorites() {
        int perPage = columns() * rows();
        int pages = Math.max(1, (state.favorites().size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int index = page * perPage; index < Math.min(state.favorites().size(), (page + 1) * perPage); index++) {
            PartyActivitiesChannel.FavoriteView favorite = state.favorites().get(index);
            int offset = index - page * perPage;
            // Your own favorites narrow the card by 31 px, leaving room for the 27 px remove
            // button plus a 4 px gap.
            int deleteWidth = favorite.mine() ? 31 : 0;
            DashboardButton button = new DashboardButton(cardX(offset), cardY(offset),
                    cardWidth() - deleteWidth, 48, favorite.name(),
                    favorite.stars() + " stars / " + favorite.blueprint().capacity() + " seats",
                    state.selectedTitle().equals(favorite.name()),
                    ArenaPreviewTextures.get(favorite.blueprint()),
                    unused -> act(PartyActivitiesChannel.ActionKind.SELECT, favorite.id()));
            button.f_93623_ = state.canHost() && !state.activeRound() && !state.voteActive() && !pending;
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Host: select this original battlefield for the next round. Saved layouts have a fixed player capacity. Finish or cancel any map vote first.")));
            m_142416_(button);
            if (favorite.mine()) {
                DashboardButton remove = button(cardX(offset) + cardWidth() - 27, cardY(offset), 27, 48, "-",
                        "", false, () -> act(PartyActivitiesChannel.ActionKind.UNFAVORITE, favorite.id()));
                remove.f_93623_ = !pending;
                remove.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                        "Remove your star. This map stays saved if another player still has it favorited.")));
            }
        }
        // Paging has two levels: local pages inside the fetched server page first, then server
        // pages through favoritePage.
        boolean visiblePrevious = favoritePage > 0 || page > 0;
        boolean visibleNext = page + 1 < pages || favoritePage + 1 < state.favoritePages();
        DashboardButton previous = button(bodyX, bodyY + bodyH - 20, 30, 18, "<", "", false, () -> {
            if (page > 0) {
                page--;
                widgets();
            } else if (favoritePage > 0) {
                favoritePage--;
                page = 0;
                request();
            }
        });
        previous.f_93623_ = visiblePrevious && !pending;
        DashboardButton next = button(bodyX + bodyW - 30, bodyY + bodyH - 20, 30, 18, ">", "", false, () -> {
            if (page + 1 < pages) {
                page++;
                widgets();
            } else if (favoritePage + 1 < state.favoritePages()) {
                favoritePage++;
                page = 0;
                request();
            }
        });
        next.f_93623_ = visibleNext && !pending;
    }

    private void targets() {
        int perPage = columns() * rows();
        int pages = Math.max(1, (state.targets().size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int index = page * perPage; index < Math.min(state.targets().size(), (page + 1) * perPage); index++) {
            PartyActivitiesChannel.TargetView target = state.targets().get(index);
            int offset = index - page * perPage;
            DashboardButton button = button(cardX(offset), cardY(offset), cardWidth(), 48, target.name(),
                    "Alive / Click to watch", false,
                    () -> act(PartyActivitiesChannel.ActionKind.WATCH, target.id().toString()));
            // Watch cards work only for spectators.
            button.f_93623_ = state.spectator() && !pending;
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Move to a checked viewing spot near this living player. Available only to spectators in the current round.")));
        }
        localPager(pages);
    }

    private void localPager(int pages) {
        // A single page gets no pager. These buttons are enabled by page bounds alone.
        if (pages <= 1) return;
        DashboardButton previous = button(bodyX, bodyY + bodyH - 20, 30, 18, "<", "", false, () -> {
            page--;
            widgets();
        });
        previous.f_93623_ = page > 0;
        DashboardButton next = button(bodyX + bodyW - 30, bodyY + bodyH - 20, 30, 18, ">", "", false, () -> {
            page++;
            widgets();
        });
        next.f_93623_ = page + 1 < pages;
    }

    private DashboardButton button(
            int x, int y, int w, int h, String label, String description, boolean selected, Runnable action) {
        // Wraps the Runnable so the button's own argument is ignored. Buttons made here never get
        // a preview texture.
        return m_142416_(new DashboardButton(x, y, w, h, label, description, selected, null,
                unused -> action.run()));
    }

    private void request() {
        if (connection == null) return;
        // A new id makes any reply to an earlier message ignored.
        requestId = nextId();
        sentAt = ticks;
        pending = true;
        // A plain refresh is not an action, so its feedback follows the hold rules in accept.
        actionPending = false;
        // On a failed send, pending is cleared, so the 20-tick idle poll in m_86600_ will try
        // again.
        if (!PartyActivitiesChannel.requestState(requestId, favoritePage)) {
            pending = false;
            feedback = "Update Crystal Chaos on both the client and server to use this screen.";
        }
        widgets();
    }

    private void act(PartyActivitiesChannel.ActionKind kind, String value) {
        // Only one message is in flight at a time, and state must exist because the action carries
        // its voteId.
        if (pending || state == null) return;
        requestId = nextId();
        sentAt = ticks;
        pending = true;
        actionPending = true;
        if (!PartyActivitiesChannel.sendAction(new PartyActivitiesChannel.Action(
                requestId, favoritePage, kind, value, state.voteId()))) {
            pending = false;
            feedback = "Connection changed. Reopen the party hub.";
        }
        widgets();
    }

    private void accept(PartyActivitiesChannel.State received) {
        // Replies to superseded or foreign requests are dropped.
        if (received.requestId() != requestId) return;
        boolean first = state == null;
        state = received;
        // The server's page number replaces the local one, so the server can correct an
        // out-of-range request.
        favoritePage = state.favoritePage();
        pending = false;
        // Non-blank feedback replaces the message after an action, on the first state, on failure,
        // or once the 60-tick hold has expired. For example, action feedback at tick 100 holds
        // until 160, so refreshes at ticks 120 and 140 leave it in place.
        if (!received.feedback().isBlank()
                && (actionPending || first || ticks >= feedbackUntil || !received.success())) {
            feedback = received.feedback();
            feedbackUntil = ticks + 60;
        } else if (first) {
            feedback = "Ready. Hover over any control for help.";
        }
        actionPending = false;
        widgets();
    }

    @Override
    public void m_86600_() {
        ticks++;
        // Same connection lookup as in m_7856_. A change here rebinds the listener and restarts
        // from an empty state.
        Connection active = f_96541_.m_91403_() == null ? null : f_96541_.m_91403_().m_104910_();
        if (connection != active) {
            PartyActivitiesChannel.clearClientListener();
            connection = active;
            state = null;
            pending = false;
            feedback = "Connection changed. Reconnecting to party controls...";
            if (active != null) {
                PartyActivitiesChannel.setClientListener(active, this::accept);
                request();
            } else {
                widgets();
            }
        } else if (pending && ticks - sentAt > 60) {
            pending = false;
            feedback = "Waiting for the server...";
            request();
        } else if (!pending && connection != null && ticks % 20 == 0) {
            request();
        }
    }

    private static int nextId() {
        // Wraps back to 1 at Integer.MAX_VALUE, so ids stay positive and never reach zero.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        return sequence;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        PartyActivitiesChannel.clearClientListener();
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen this one was opened from.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Glass.scrim(graphics, f_96543_, f_96544_);
        Glass.surface(graphics, x, y, w, h, 8, Glass.PANEL, Glass.EDGE);
        graphics.m_280056_(f_96547_, "CRYSTAL", x + 13, y + 12, CrystalTheme.rgb(CrystalTheme.TEXT_HEADING), false);
        // "CHAOS" is placed after the width of "CRYSTAL " including its space. "PARTY HUB"
        // measures two trailing spaces for a wider gap.
        graphics.m_280056_(f_96547_, "CHAOS", x + 13 + f_96547_.m_92895_("CRYSTAL "), y + 12,
                CrystalTheme.rgb(CrystalTheme.ACCENT), false);
        graphics.m_280056_(f_96547_, "PARTY HUB", x + 13 + f_96547_.m_92895_("CRYSTAL CHAOS  "), y + 12,
                CrystalTheme.rgb(CrystalTheme.TEXT_MUTED), false);
        // Before any state the subtitle is a tagline; on the vote tab during a vote it is the
        // countdown; otherwise it names the next battlefield.
        String subtitle = state == null ? "Maps, memories and the best seat in the match"
                : tab == 0 && state.voteActive()
                ? "VOTING / " + state.secondsRemaining() + "s remaining / Change your vote any time"
                : "Next battlefield: " + state.selectedTitle();
        graphics.m_280056_(f_96547_, fit(subtitle, w - 26), x + 13, y + 31, 0x83DBC9, false);
        String empty = null;
        // Unavailability is checked first, then the current tab's empty list, so at most one
        // message is shown.
        if (state == null || !state.available()) {
            empty = "Waiting for the server's party controls...";
        } else if (tab == 0 && state.options().isEmpty()) {
            empty = state.activeRound()
                    ? "Map voting opens in the pregame lobby. Finish this round, then choose the next battlefield together."
                    : "Choose your next match together. The host can open a 30-second vote with fresh generated maps, favorites and a surprise choice.";
        } else if (tab == 1 && state.favorites().isEmpty()) {
            empty = "Found a battlefield you love? After the match, click Favorite last battlefield. Its original layout will appear here for your group.";
        } else if (tab == 2 && state.targets().isEmpty()) {
            empty = state.spectator()
                    ? "Waiting for a living player who is ready to spectate. This list refreshes automatically."
                    : "Spectator controls appear after a battle elimination or when you join a round already in progress.";
        }
        if (empty != null) {
            graphics.m_280588_(bodyX, bodyY, bodyX + bodyW, bodyY + bodyH);
            graphics.m_280554_(f_96547_, Component.m_237113_(empty), bodyX + 8, bodyY + 12, bodyW - 16,
                    0xBACBE0);
            graphics.m_280618_();
        }
        graphics.m_280509_(x + 12, y + h - 61, x + w - 12, y + h - 60, CrystalTheme.withAlpha(0xFFFFFFFF, 18));
        graphics.m_280056_(f_96547_, fit(feedback, w - 26), x + 13, y + h - 17,
                state != null && !state.success() ? 0xF0A896 : 0x9EB5CE, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private String fit(String text, int maxWidth) {
        // Text that is too long is cut to the width left after the ellipsis, trailing spaces are
        // stripped, and "..." is appended.
        return f_96547_.m_92895_(text) <= maxWidth
                ? text
                : f_96547_.m_92834_(text, Math.max(0, maxWidth - f_96547_.m_92895_("..."))).stripTrailing() + "...";
    }
}
