/*
 * Shows a fixed list of guide paragraphs as word-wrapped lines split into pages, with navigation
 * and shortcuts to other screens. m_7856_ wraps every paragraph to the available width, works out
 * how many lines fit on a page and how many pages that makes, and adds the buttons. m_88315_ then
 * draws only the slice of wrapped lines for the current page. Because lines, perPage and pages are
 * filled by m_7856_, drawing depends on it having run first. The bottom-right button depends on
 * whether a player and a connection exist: it opens the round dashboard or switches back to the
 * standard title screen.
 */
package dev.sollevan.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A paged introduction to the rules and controls.
 */
public final class ChaosGuideScreen extends Screen {
    /**
     * Each string is one paragraph. The all-caps entries read as headings but are wrapped and laid
     * out exactly like the other paragraphs, and any change to the text changes the page count
     * automatically.
     */
    private static final List<String> GUIDE = List.of(
            "WELCOME TO CRYSTAL CHAOS",
            "Explore, loot, then fight. Every supported structure uses the same global rarity odds. Your starting belongings and supported mod abilities are saved and restored after a round.",
            "Press Right Shift or use /chaosgui to open your round dashboard. Choose a mode, browse battlefield previews and edit the rules. The host reviews the setup and starts; commands including /startround still work.",
            "A fresh area prepares before the countdown. You receive a diamond pickaxe and 16 steak once when looting begins. Loot until time runs out, then move to the selected battlefield for the final fight.",
            "If you disconnect while looting and rejoin before looting ends, you return to your spot with your team and loot. Leaving during battle (or staying offline until battle) forfeits: you can still watch as a spectator.",
            "THREE WAYS TO LOOT",
            "Structures: search villages, ruins and dungeons; chests roll combat gear and supply drops can land. Random Blocks: break anything - even stone with your fist - for a mystery item from a broad pool of blocks, materials, food, magic and gear. Lucky Block Chaos: open scattered themed blocks for rewards, surprises and bounded hazards.",
            "Random Blocks chains: place a block you received, break it, and discover that block's reward. Generated chests start empty (break the chest itself instead), explosions give nothing, cobblestone generators and piston-moved blocks give nothing, and there are no supply drops.",
            "Looting deaths keep your gathered inventory and experience. Respawn to keep looting; dying does not eliminate you or award a win during preparation. Loot is focused on usable PvP gear and supplies. Identical stackable finds combine; guns and building-block filler are excluded.",
            "SPEED ROUNDS & WORLD THEMES",
            "Use /speedround for five minutes of looting, double loot rolls, fast movement, supply drops every two minutes, then a five-minute battle. More rolls keep each source's existing tier odds.",
            "Choose temperate, desert frontier or snowy worlds with /chaos settings set world. Every round moves the group to fresh terrain in that theme, with caves and modded ores intact. The battlefield is chosen separately.",
            "RARITIES & DISCOVERY",
            "Common 45%, Uncommon 25%, Rare 15%, Epic 8%, Legendary 4%, Mythic 2%, CHAOS 1%. These are container tier odds; individual item odds depend on the tier pool.",
            "Random Blocks rarity: Common 65%, Uncommon 20%, Rare 9%, Epic 4%, Legendary 1.5%, Mythic 0.45%, CHAOS 0.05%, then a category (blocks 30, materials 25, gear 20, magic/utility 15, food 10) and a mod. Hosts can read the exact shares with /chaos lootreport. Every bow or crossbow found anywhere arrives with 5 arrows.",
            "In Random Blocks, each block type and mob type gives exactly one item. Everyone shares the same initialized reward for that type until the next round rerolls it. Loot boosts do not increase these drops. Random-drop tiers retain their lower top-tier rates. Item discovery is logged persistently. Use /chaos collection, /chaos stats and /chaos leaderboard to follow your finds and results.",
            "COMPACT BATTLEFIELDS",
            "Eight custom layouts are built for small groups: Crystal Colosseum, Ruined Crossroads, Skyshard Isles, Ember Forge, Frostkeep, Sunken Ruins, Overgrown Temple and Rift Bridges. Natural terrain and generated compact towns, cities and ruins are also available. Favorite a finished battlefield and vote before the next round with /chaos maps.",
            "Battle hits deal 200% incoming player-versus-player damage by default in every mode; armor, shields, enchantments, absorption and totems still defend normally. Hosts can set 100-300% in Rules > Battle damage, or /chaos settings set damage 200. Looting, mobs and environmental hazards get no boost.",
            "Battle rules: any Strength effect also gives Slowness I while fighting. The battle border shrinks in three warned stages paced to the battle timer and finishes on a small ring around safe ground (hosts can switch this off: Rules > Battle border).",
            "The usual group is 3–5 players. Arena size is adjustable; larger groups can choose a larger footprint. Each team receives separate safe starting positions. Every living fighter starts battle with 30 red hearts (60 health). The temporary health adjustment ends when leaving the round; your original lobby health returns.",
            "MUTATORS & HOTSPOTS",
            "Exploration stays clear and at noon. Night changes only the battle; Rift Bridges is a night-themed arena. Speed changes movement, low gravity adds jumping and slow falling, and bulwark adds resistance.",
            "Optional supply drops announce a loot hotspot. Their item rarity odds match other containers; the location and extra rolls create the competition.",
            "FUN BETWEEN ROUNDS",
            "Waiting in Crystal Plaza? /lobby games opens Crystal Run (timed checkpoint parkour around the plaza edge) and Crystal Smash (30 seconds of punching glowing crystals, or punch the lodestone). Records are lobby-only and never change match stats or your inventory.",
            "Use /chaos surprise for an optional challenge idea. The host can play a short /chaos hype countdown, or /randomround for a surprise combination of settings. Challenge ideas are voluntary house rules.",
            "HOST CONTROLS",
            "The dashboard shows the actual server settings. Change timers, teams, mode, arena, mutator and drops while idle, then review and start. Settings and named presets survive server restarts. Singleplayer owners can use the dashboard with cheats off; dedicated-server hosts need operator access.",
            "Presets offer a fast starting point: /chaos preset list, /chaos preset load quickplay, and /chaos preset save my_night. Use /chaos help for all commands.",
            "ROUND RECOVERY",
            "Battle deaths drop your loot and turn you into a spectator until the fight finishes. Winners get a short firework-style celebration before everyone returns. Every waypoint for the current server is cleared after the round, including manual markers. Other servers are untouched.",
            "Use /stuck during looting for a safe move about 100 blocks away. Repeated deaths trigger rescue. Hunger is frozen in lobby and loot; battle begins full with three bars of saturation. Use /chaos return if recovery is pending. The host can use /stopround to abort and restore players. Leaving a live round eliminates that participant; original belongings are recovered on return.",
            "MENU PREFERENCES",
            "Visuals & comfort controls low fire, chest rarity highlights and motion. They are bundled and on by default; each player can change them. Turning motion off keeps menu and rarity colors still. Join friends remembers your server address locally.",
            "CREATED BY PIXELWREN",
            "Crystal Chaos is created by pixelwren. Discord: @pixelwren. Built for friends, surprising discoveries and rounds worth telling stories about. The same core gameplay works in singleplayer, LAN and your own Forge server without server plugins.");

    private final Screen parent;
    /**
     * Wrapped lines of every paragraph in order. They are rebuilt from GUIDE on each m_7856_ call
     * and read by m_88315_ in slices of perPage.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    /**
     * page is zero-based and survives rebuilds; perPage and pages are recomputed each time m_7856_
     * runs.
     */
    private int page;
    private int perPage;
    private int pages;

    public ChaosGuideScreen(Screen parent) {
        super(Component.m_237113_("Crystal Chaos guide"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Clearing first keeps a second m_7856_ call from appending the guide twice and doubling
        // the page count.
        lines.clear();
        // The wrap width is capped at 560 to match the text column that m_88315_ centers; for
        // example, f_96543_ = 400 gives a width of 360.
        int wrap = Math.min(f_96543_ - 40, 560);
        for (String paragraph : GUIDE) {
            lines.addAll(f_96547_.m_92923_(Component.m_237113_(paragraph), wrap));
            // One extra entry after each paragraph takes a line slot and separates paragraphs on
            // the page; it counts toward the page total like any other line.
            lines.add(FormattedCharSequence.f_13691_);
        }
        // 11 is the row step used when drawing. For example, f_96544_ = 240 gives (240 - 105) / 11
        // = 12 lines per page, and never fewer than 4 lines are shown.
        perPage = Math.max(4, (f_96544_ - 105) / 11);
        // Ceiling division: 130 lines at 12 per page gives (130 + 11) / 12 = 11 pages, and an
        // empty list still counts as one page.
        pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        // Clamps a page kept from an earlier layout: a reader on page index 10 lands on index 7 if
        // the new layout has only 8 pages.
        page = Math.min(page, pages - 1);

        int center = f_96543_ / 2;
        int y = f_96544_ - 54;
        // Previous and Next only change page, stopping at the first and last page instead of
        // wrapping. m_88315_ reads page directly, so the buttons do not need to be rebuilt.
        m_142416_(new CrystalButton(center - 106, y, 64, 20, "Previous",
                false, b -> page = Math.max(0, page - 1)));
        m_142416_(new CrystalButton(center + 42, y, 64, 20, "Next",
                false, b -> page = Math.min(pages - 1, page + 1)));
        m_142416_(new CrystalButton(12, f_96544_ - 28, 60, 20, "Back",
                false, b -> m_7379_()));
        // Passes this screen to ComfortScreen, as the Round controls button does for
        // RoundDashboardScreen.
        m_142416_(new CrystalButton(78, f_96544_ - 28, 66, 20, "Visuals",
                false, b -> f_96541_.m_91152_(new ComfortScreen(this))));
        // Round controls is offered only when both a player and a connection are present;
        // otherwise the same corner holds a button back to the standard menu.
        if (f_96541_.f_91074_ != null && f_96541_.m_91403_() != null) {
            m_142416_(new CrystalButton(f_96543_ - 130, f_96544_ - 28, 118, 20,
                    "Round controls", true, b -> f_96541_.m_91152_(new RoundDashboardScreen(this))));
        } else {
            m_142416_(new CrystalButton(f_96543_ - 154, f_96544_ - 28, 142, 20,
                    "Standard Minecraft menu", false, b -> {
                // The preference call comes before the screen change, so the new TitleScreen is
                // created after the preference is already false.
                MenuPreferences.setCustom(false);
                f_96541_.m_91152_(new TitleScreen());
            }));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Without f_91073_ the full CrystalBackdrop is drawn, passing 0L and 0.0F; otherwise
        // Glass.scrim is drawn instead.
        if (f_96541_.f_91073_ == null) {
            CrystalBackdrop.render(g, f_96543_, f_96544_, mouseX, mouseY, 0L, 0.0F);
        } else {
            Glass.scrim(g, f_96543_, f_96544_);
        }
        Glass.surface(g, 8, 8, f_96543_ - 16, f_96544_ - 72, 8,
                Glass.PANEL,
                Glass.EDGE);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20,
                CrystalTheme.rgb(CrystalTheme.ACCENT));

        // Centers the 560-wide text column: f_96543_ = 854 gives (854 - 560) / 2 = 147. Narrow
        // widths fall back to a 20-pixel margin, which matches the 40 subtracted from the wrap
        // width.
        int left = Math.max(20, (f_96543_ - 560) / 2);
        for (int i = 0; i < perPage && page * perPage + i < lines.size(); i++) {
            g.m_280649_(f_96547_, lines.get(page * perPage + i), left,
                    42 + i * 11, CrystalTheme.rgb(CrystalTheme.TEXT), false);
        }
        // The footer counter is one-based; for example, index 0 of 11 pages reads "1 / 11".
        g.m_280137_(f_96547_, (page + 1) + " / " + pages, f_96543_ / 2,
                f_96544_ - 48, CrystalTheme.rgb(CrystalTheme.TEXT_MUTED));
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public void m_7379_() {
        // Reopens the screen given to the constructor.
        f_96541_.m_91152_(parent);
    }
}
