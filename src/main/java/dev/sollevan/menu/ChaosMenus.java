/*
 * Builds the menu layouts for the Crystals economy screens (root, crates, perks, slot machine,
 * match bets) and for the playlist and spectate pickers. Each method takes state the caller has
 * already gathered, such as balance, ownership, odds and round status, and turns it into buttons
 * with §-coded titles, lore and a colon-separated action string. No state is kept between calls,
 * so every call builds a fresh layout from its arguments. Screens link to each other through
 * "menu:<name>" actions, with "menu:crystals" serving as the way back. parse splits and
 * lower-cases an action for whoever handles the click.
 */
package dev.sollevan.menu;

import dev.sollevan.economy.CrateTable;
import dev.sollevan.economy.MatchBook;
import dev.sollevan.economy.PerkCatalog;
import dev.sollevan.economy.SlotMachine;
import dev.sollevan.modes.Playlists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The menus themselves: which buttons exist and what they say.
 */
public final class ChaosMenus
{
	/** The filler item for empty frame slots. */
	public static final String FRAME_ITEM = "minecraft:gray_stained_glass_pane";

	/**
	 * Used for every back button and for the previous-page button; addPaging uses a spectral arrow
	 * for the next page instead.
	 */
	public static final String BACK_ITEM = "minecraft:arrow";
	/**
	 * Shown for playlists that cannot run and as the single tile on the empty bets and spectate
	 * screens.
	 */
	public static final String LOCKED_ITEM = "minecraft:barrier";

	private ChaosMenus()
	{
	}

	// --- The root --------------------------------------------------------

	public static MenuLayout.Menu crystals(final long balance, final boolean roundRunning)
	{
		// The balance tile and the info book below pass a null action, so they only display text.
		final MenuLayout.Builder menu = new MenuLayout.Builder("Crystals", 3);
		// In this longer add overload, the last two arguments are the enabled flag and the stack
		// count.
		menu.add("minecraft:emerald_block", "\u00a7aYour Crystals: " + balance,
			List.of("\u00a77Earned from kills, wins and", "\u00a77reaching the final battle."),
			null, true, 1);

		menu.add("minecraft:chest", "\u00a76Crates",
			List.of(
				"\u00a77Three grades, guaranteed headline", "\u00a77reward on a pity timer.",
				"", "\u00a7eClick to browse"),
			"menu:crates");

		menu.add("minecraft:enchanted_book", "\u00a7dPerks",
			List.of(
				"\u00a77One perk per round.", "\u00a77Bought with Crystals, used next round.",
				"", "\u00a7eClick to browse"),
			"menu:perks");

		// returnToPlayer is a fraction turned into a whole percentage, e.g. 0.92 becomes
		// Math.round(92.0), shown as "92%".
		menu.add("minecraft:gold_nugget", "\u00a7eSlot machine",
			List.of(
				"\u00a77Stake 10 to 500 Crystals.",
				"\u00a77Returns " + Math.round(SlotMachine.returnToPlayer() * 100) + "% over time,",
				"\u00a77which means it does not pay.",
				"",
				"\u00a7eClick to play"),
			"menu:slots");

		// While a round runs, the bets button keeps its "menu:bets" action but is flagged not
		// enabled, and its lore switches to the closed wording.
		final boolean open = !roundRunning;
		menu.add("minecraft:paper", "\u00a7bMatch bets",
			List.of(
				open ? "\u00a77Back a player, or build a parlay" : "\u00a77Betting is closed once a round starts.",
				"\u00a77of who wins and who gets kills.",
				"",
				open ? "\u00a7eClick to browse" : "\u00a7cClosed until the next round"),
			"menu:bets", open, 1);

		menu.add("minecraft:writable_book", "\u00a7fWhere Crystals come from",
			List.of(
				"\u00a77Kills pay as you fight.",
				"\u00a77Wins and finishes pay at the end.",
				"\u00a77Nothing pays until a round finishes,",
				"\u00a77so a round you stop pays nothing."),
			null, true, 1);
		return menu.build();
	}

	// --- Crates ----------------------------------------------------------

	public static MenuLayout.Menu crates(final long balance,
		final Map<CrateTable.Grade, Integer> sinceHeadline)
	{
		final MenuLayout.Builder menu = new MenuLayout.Builder("Crates", 3);
		for (final CrateTable.Crate crate : CrateTable.all())
		{
			// A grade missing from the map counts as zero opens; the max keeps the countdown from
			// going negative, e.g. pity 10 with 12 opened shows 0.
			final int opened = sinceHeadline.getOrDefault(crate.grade(), 0);
			final int tilHeadline = Math.max(0, crate.pity() - opened);
			final boolean affordable = balance >= crate.price();

			final List<String> lore = new ArrayList<>();
			lore.add("\u00a77Price: \u00a7f" + crate.price() + " Crystals");
			lore.add("\u00a77Headline guaranteed in \u00a7f" + tilHeadline + "\u00a77 more");
			lore.add("\u00a77Average return: \u00a7f" + Math.round(CrateTable.expectedValue(crate)) + " Crystals");
			lore.add("");
			// The shortfall is computed in long arithmetic, e.g. price 250 and balance 180 gives
			// "You need 70 more".
			lore.add(affordable ? "\u00a7eClick to open" : "\u00a7cYou need " + (crate.price() - balance) + " more");

			// The grade goes in as its upper-case enum name; parse lower-cases actions, so a
			// handler splitting them sees e.g. "iron".
			menu.add(crateItem(crate.grade()), "\u00a76" + crate.name(), lore,
				"crates:open:" + crate.grade().name(), affordable, 1);
		}
		// In a three-row chest, slot 22 is the middle of the bottom row (18 + 4).
		menu.put(22, BACK_ITEM, "\u00a77Back", List.of("\u00a78To Crystals"), "menu:crystals");
		return menu.build();
	}

	// --- Perks -----------------------------------------------------------

	/** A paged six-row perk shop: owned perks can be armed, the rest bought. */
	public static MenuLayout.Menu perks(final long balance, final Set<String> owned, final int page)
	{
		final List<PerkCatalog.Perk> all = PerkCatalog.all();
		// Bottom row holds the paging and back buttons.
		final int rows = 6;
		// The page size is derived for six rows; the bottom row is filled by addPaging.
		final int perPage = MenuLayout.pageSize(rows);
		final List<PerkCatalog.Perk> content = MenuLayout.page(all, page, perPage);

		final MenuLayout.Builder menu = new MenuLayout.Builder("Perks \u00b7 one per round", rows);
		for (final PerkCatalog.Perk perk : content)
		{
			final boolean have = owned.contains(perk.id());
			final boolean affordable = balance >= perk.price();

			final List<String> lore = new ArrayList<>();
			lore.add("\u00a77" + perk.description());
			lore.add("");
			lore.add("\u00a77Price: \u00a7f" + perk.price() + " Crystals");
			if (perk.battleAffecting())
			{
				lore.add("\u00a7cAffects the final battle");
			}
			else
			{
				lore.add("\u00a7aLooting phase only");
			}
			lore.add("");
			// Ownership wins over price: an owned perk is always enabled and gets an arm action,
			// while an unowned one is enabled only when affordable.
			lore.add(have
				? "\u00a7aOwned \u00b7 click to arm for next round"
				: (affordable ? "\u00a7eClick to buy" : "\u00a7cYou need " + (perk.price() - balance) + " more"));

			menu.add(perkItem(perk.effect()),
				(have ? "\u00a7a" : "\u00a7d") + perk.name(),
				lore,
				have ? "perks:arm:" + perk.id() : "perks:buy:" + perk.id(),
				have || affordable, 1);
		}
		// addPaging appends the target page to "menu:perks", giving actions such as
		// "menu:perks:1".
		addPaging(menu, rows, page, MenuLayout.pageCount(all.size(), perPage), "menu:perks", "menu:crystals");
		return menu.build();
	}

	// --- Playlist picker -------------------------------------------------

	public static MenuLayout.Menu playlists(final Set<String> loadedMods, final boolean canStart)
	{
		final List<Playlists.Playlist> all = Playlists.all();
		// One row more than the playlists need, to leave room for the back button, capped at
		// MAX_ROWS.
		final int rows = Math.min(MenuLayout.MAX_ROWS, MenuLayout.rowsFor(all.size()) + 1);
		final MenuLayout.Builder menu = new MenuLayout.Builder("Playlists", rows);
		for (final Playlists.Playlist playlist : all)
		{
			final boolean runnable = playlist.runnable(loadedMods);
			// Sorted so the "Needs:" line lists missing mods in the same order every time.
			final List<String> missing = playlist.requiredMods().stream()
				.filter(id -> !loadedMods.contains(id))
				.sorted()
				.toList();

			final List<String> lore = new ArrayList<>();
			lore.add("\u00a77" + playlist.blurb());
			lore.add("");
			// Only the first matching reason is shown, checked in this order: planned, in
			// development, missing mods, then not allowed to start.
			if (playlist.state() == Playlists.State.PLANNED)
			{
				lore.add("\u00a78Not built yet");
			}
			else if (playlist.state() == Playlists.State.IN_PROGRESS)
			{
				lore.add("\u00a76In development \u00b7 unavailable");
			}
			else if (!missing.isEmpty())
			{
				lore.add("\u00a7cNeeds: " + String.join(", ", missing));
			}
			else if (!canStart)
			{
				lore.add("\u00a77Host only \u00b7 between rounds");
			}
			else
			{
				lore.add("\u00a7eClick to apply settings");
			}

			// Every playlist carries a start action, even one that cannot run; only the enabled
			// flag, runnable && canStart, tells them apart.
			menu.add(runnable ? "minecraft:ender_eye" : LOCKED_ITEM,
				(runnable ? "\u00a7b" : "\u00a78") + playlist.name(),
				lore,
				"playlist:start:" + playlist.id(),
				runnable && canStart, 1);
		}
		// This is the middle slot of the last row, e.g. two rows gives 18 - 5 = 13, which is 9 +
		// 4.
		menu.put(rows * MenuLayout.COLUMNS - 5, BACK_ITEM, "\u00a77Back", List.of("\u00a78To the lobby"), "menu:close");
		return menu.build();
	}

	// --- Betting ---------------------------------------------------------

	/** The stakes a player can choose between. */
	public static final int[] BET_STAKES = {10, 50, 100, 250, 500};

	/** A player who can be backed, with their odds to win the round. */
	public record Contender(String id, String name, double odds, boolean backed)
	{
	}

	/**
	 * The book on this round, in one screen.
	 *
	 * <p>The stake is chosen at the top; one click on a player places one bet at that stake.</p>
	 */
	public static MenuLayout.Menu bets(final long balance, final int stake,
		final List<Contender> contenders, final int held, final int maxHeld,
		final boolean roundRunning)
	{
		// Six rows: stakes across the top row, a frame across slots 45 to 53, and contenders
		// filling what remains.
		final MenuLayout.Builder menu = new MenuLayout.Builder("Match bets", 6);

		// --- The stake, along the top. ---------------------------------
		for (int index = 0; index < BET_STAKES.length; index++)
		{
			final int choice = BET_STAKES[index];
			final boolean picked = choice == stake;
			final boolean affordable = balance >= choice;
			// Stakes occupy slots 1 to 5; the chosen stake and any stake above the balance get a
			// null action.
			menu.put(1 + index,
				picked ? "minecraft:gold_block" : "minecraft:gold_nugget",
				(picked ? "\u00a7a" : (affordable ? "\u00a7e" : "\u00a78")) + "Stake " + choice,
				List.of(picked ? "\u00a7aChosen"
					: (affordable ? "\u00a77Click to bet this much"
					               : "\u00a7cYou only have " + balance)),
				picked || !affordable ? null : "bets:stake:" + choice);
		}
		// Slot 6 is a blank spacer and slot 7 shows the balance and ticket count next to the
		// stakes.
		menu.put(6, FRAME_ITEM, "\u00a78 ", List.of(), null);
		menu.put(7, "minecraft:emerald", "\u00a7aYour Crystals: " + balance,
			List.of(
				"\u00a77Open tickets: \u00a7f" + held + "\u00a77 of \u00a7f" + maxHeld,
				"\u00a77Winnings are paid when the round ends."),
			null);

		// --- Bottom row: frame, with the back button in the middle. ----
		for (int slot = 45; slot < 54; slot++)
		{
			// Slot 49 is skipped here because the back button goes there.
			if (slot != 49)
			{
				menu.put(slot, FRAME_ITEM, "\u00a78 ", List.of(), null);
			}
		}
		menu.put(49, BACK_ITEM, "\u00a77Back", List.of("\u00a78To Crystals"), "menu:crystals");

		// --- Who can be backed. ----------------------------------------
		if (!roundRunning && contenders != null && !contenders.isEmpty())
		{
			for (final Contender contender : contenders)
			{
				// Stop once the chest is full.
				if (menu.remaining() == 0)
				{
					break;
				}
				// Winnings are capped at 25000.
				final int winnings = (int) Math.min(MatchBook.MAX_PAYOUT, Math.round(stake * contender.odds()));
				final boolean affordable = balance >= stake;
				final boolean tickets = held < maxHeld;
				final List<String> lore = new ArrayList<>();
				lore.add("\u00a77To win the round: \u00a7f" + odds(contender.odds()));
				lore.add("\u00a77" + stake + " Crystals returns \u00a7a" + winnings);
				if (contender.backed())
				{
					lore.add("\u00a7aYou already have money on them");
				}
				lore.add("");
				// The ticket limit is checked before the balance, so a player at the limit sees
				// that message even when short of Crystals.
				lore.add(!tickets
					? "\u00a7cYou are holding all " + maxHeld + " tickets"
					: (affordable ? "\u00a7eClick to back them"
					               : "\u00a7cYou need " + (stake - balance) + " more"));

				// The "@name" suffix gives a skinned head, and the action embeds the stake chosen
				// when this menu was built, e.g. "bets:back:<id>:100".
				menu.add("minecraft:player_head@" + contender.name(),
					(contender.backed() ? "\u00a7a" : "\u00a7f") + contender.name(),
					lore, "bets:back:" + contender.id() + ":" + stake,
					affordable && tickets, 1);
			}
		}
		else
		{
			// Reached when betting is closed or when there are no contenders; this tile has no
			// action and is not enabled.
			menu.add(LOCKED_ITEM, roundRunning ? "\u00a7cBetting is closed" : "\u00a7cNobody to bet on",
				List.of(
					roundRunning
						? "\u00a77The book closes when a round starts."
						: "\u00a77Two people have to be in the lobby",
					roundRunning
						? "\u00a77Your open tickets settle when it ends."
						: "\u00a77before there is anything to bet on."),
				null, false, 1);
		}
		return menu.build();
	}

	/** Odds as a multiple with two decimals, e.g. {@code 2.40x}, independent of locale. */
	public static String odds(final double decimal)
	{
		// Locale.ROOT keeps a dot as the decimal separator, e.g. 2.4 becomes "2.40x".
		return String.format(Locale.ROOT, "%.2fx", decimal);
	}

	// --- Spectating ------------------------------------------------------

	public record Watchable(String id, String name, int hearts, int kills, boolean watching)
	{
	}

	public static MenuLayout.Menu spectate(final List<Watchable> targets)
	{
		// A null or empty list gives a one-row screen with a single informational tile.
		if (targets == null || targets.isEmpty())
		{
			final MenuLayout.Builder empty = new MenuLayout.Builder("Spectate", 1);
			empty.add(LOCKED_ITEM, "\u00a7cNobody left to watch",
				List.of("\u00a77Everyone is out, or the round has ended."), null, true, 1);
			return empty.build();
		}
		// Tall enough for every target, up to six rows.
		final int rows = Math.min(MenuLayout.MAX_ROWS, MenuLayout.rowsFor(targets.size()));
		final MenuLayout.Builder menu = new MenuLayout.Builder("Spectate", rows);
		for (final Watchable target : targets)
		{
			if (menu.remaining() == 0)
			{
				break;
			}
			final List<String> lore = new ArrayList<>();
			lore.add("\u00a7c" + target.hearts() + " hearts \u00a77\u00b7 \u00a7f" + target.kills() + (target.kills() == 1 ? " kill" : " kills"));
			lore.add("");
			lore.add(target.watching() ? "\u00a7aYou are watching them" : "\u00a7eClick to watch");
			// A watched target shows a spyglass and is not enabled, and the stack count shows
			// hearts clamped to 1 to 10, e.g. 0 hearts gives 1 and 14 gives 10.
			menu.add(target.watching() ? "minecraft:spyglass" : ("minecraft:player_head@" + target.name()),
				(target.watching() ? "\u00a7a" : "\u00a7f") + target.name(),
				lore, "spectate:watch:" + target.id(), !target.watching(),
				Math.max(1, Math.min(10, target.hearts())));
		}
		return menu.build();
	}

	// --- Slots -----------------------------------------------------------

	public static MenuLayout.Menu slots(final long balance)
	{
		final MenuLayout.Builder menu = new MenuLayout.Builder("Slot machine", 3);
		// Six stakes, each its own button with the stake in the action, e.g. "slots:spin:25".
		for (final int stake : new int[] {10, 25, 50, 100, 250, 500})
		{
			final boolean affordable = balance >= stake;
			menu.add("minecraft:gold_nugget",
				"\u00a7eStake " + stake,
				List.of(
					"\u00a77Three of a kind pays big.",
					"\u00a77A pair pays 2x your stake.",
					"",
					affordable ? "\u00a7eClick to spin" : "\u00a7cNot enough Crystals"),
				"slots:spin:" + stake, affordable, 1);
		}
		// Slot 22 is the middle of the bottom row of the three-row chest.
		menu.put(22, BACK_ITEM, "\u00a77Back", List.of("\u00a78To Crystals"), "menu:crystals");
		return menu.build();
	}

	// --- Shared ----------------------------------------------------------

	private static void addPaging(final MenuLayout.Builder menu, final int rows, final int page, final int pages,
		final String pageAction, final String backAction)
	{
		// First slot of the last row, e.g. 45 for six rows, putting previous, back and next at 48,
		// 49 and 50.
		final int row = (rows - 1) * MenuLayout.COLUMNS;
		// page is zero-based, so page itself is the one-based number of the previous page, e.g.
		// page 2 labels "Page 2 of N".
		if (page > 0)
		{
			menu.put(row + 3, BACK_ITEM, "\u00a77Previous page",
				List.of("\u00a78Page " + page + " of " + pages), pageAction + ":" + (page - 1));
		}
		menu.put(row + 4, BACK_ITEM, "\u00a77Back", List.of("\u00a78To Crystals"), backAction);
		// No next button on the last page; with zero pages, 0 < -1 is false, so none is added.
		if (page < pages - 1)
		{
			menu.put(row + 5, "minecraft:spectral_arrow", "\u00a77Next page",
				List.of("\u00a78Page " + (page + 2) + " of " + pages), pageAction + ":" + (page + 1));
		}
	}

	/**
	 * An exhaustive switch expression without a default, so adding a Grade constant fails to
	 * compile until it is mapped here.
	 */
	private static String crateItem(final CrateTable.Grade grade)
	{
		return switch (grade)
		{
			case IRON -> "minecraft:barrel";
			case GOLD -> "minecraft:chest";
			case CRYSTAL -> "minecraft:ender_chest";
		};
	}

	/**
	 * Also exhaustive over Effect; each new perk effect needs an item here.
	 */
	private static String perkItem(final PerkCatalog.Effect effect)
	{
		return switch (effect)
		{
			case LOOT_FLIGHT -> "minecraft:feather";
			case FLEET_FOOTED -> "minecraft:sugar";
			case LOOT_LEVEL_UP -> "minecraft:experience_bottle";
			case IRON_HIDE -> "minecraft:shield";
			case TREASURE_SENSE -> "minecraft:compass";
			case SECOND_WIND -> "minecraft:totem_of_undying";
			case APPRAISER -> "minecraft:spyglass";
			case BOUNTY_HUNTER -> "minecraft:golden_sword";
		};
	}

	/** Split an action into its lower-cased, colon-separated parts. */
	public static List<String> parse(final String action)
	{
		// Null or blank gives an empty list; split drops trailing empty parts, so "menu:" yields
		// only ["menu"].
		return action == null || action.isBlank() ? List.of()
			: List.of(action.toLowerCase(Locale.ROOT).split(":"));
	}
}
