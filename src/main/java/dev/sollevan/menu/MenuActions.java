/*
 * Turns the action strings sent back by chest-menu clicks into effects on the server: buying and
 * opening crates, buying and arming perks, spinning slots, picking a spectate target, choosing a
 * playlist and placing winner bets. handle splits the string and dispatches it, and each handler
 * checks its input again. A handler that charges Crystals calls CoinLedger.spend before changing
 * PlayerProgress or BetLedger, and refunds with earn if that later step fails. Most handlers
 * finish by calling openNamed, which rebuilds the menu from fresh balances. open passes handle as
 * the click callback, so every click in a reopened menu comes back through handle.
 */
package dev.sollevan.menu;

import com.mojang.logging.LogUtils;

import dev.sollevan.SolleVanMod;
import dev.sollevan.economy.BetLedger;
import dev.sollevan.economy.BetState;
import dev.sollevan.economy.CoinLedger;
import dev.sollevan.economy.CrateTable;
import dev.sollevan.economy.MatchBook;
import dev.sollevan.economy.PerkCatalog;
import dev.sollevan.economy.PlayerProgress;
import dev.sollevan.economy.ProgressState;
import dev.sollevan.economy.SlotMachine;
import dev.sollevan.modes.Playlists;
import dev.sollevan.network.RoundDashboardChannel;
import dev.sollevan.presentation.SoundCues.Moment;
import dev.sollevan.presentation.SoundPlayer;
import dev.sollevan.round.RoundManager;
import dev.sollevan.settings.HostSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.fml.ModList;

/** What each action string on a {@link MenuLayout.Button} actually does. */
public final class MenuActions {

	private MenuActions() {}

	/**
	 * Route an action string: {@code area:verb:argument}.
	 *
	 * <pre>
	 * menu:crates          → open the crate menu
	 * crates:open:COMMON   → buy and open a crate of that grade
	 * perks:buy:swim_up    → buy a charge of a perk
	 * perks:arm:swim_up    → arm a perk for the next round
	 * slots:spin:50        → spin it
	 * spectate:watch:&lt;uuid&gt; → watch a living player
	 * </pre>
	 */
	public static void handle(ServerPlayer player, String action) {
		// Malformed or short strings are dropped without a message; at least an area and a verb
		// are needed.
		List<String> parts = ChaosMenus.parse(action);
		if (parts.size() < 2) return;
		String area = parts.get(0);
		String verb = parts.get(1);
		// A missing third part becomes the empty string, so "menu:crates" gives area "menu", verb
		// "crates" and argument "".
		String argument = parts.size() > 2 ? parts.get(2) : "";

		// The slots, spectate and playlist branches ignore the verb. The bets branch gets the
		// whole parts list because "back" needs both a player id and a stake.
		switch (area) {
			case "menu" -> openNamed(player, verb, argument);
			case "crates" -> openCrate(player, verb, argument);
			case "perks" -> perk(player, verb, argument);
			case "slots" -> spin(player, argument);
			case "spectate" -> watch(player, argument);
			case "playlist" -> startPlaylist(player, argument);
			case "bets" -> bet(player, verb, parts);
			default -> LogUtils.getLogger().warn("Unknown menu action {}", action);
		}
	}

	/** Open one of the named menus. Public so commands can reach the same menus. */
	public static void openNamed(ServerPlayer player, String name, String argument) {
		// Balance, progress and round state are read once here, so every menu builder works from
		// the same snapshot.
		MinecraftServer server = player.f_8924_;
		long cash = CoinLedger.get(server).balance(player.m_20148_());
		PlayerProgress progress = PlayerProgress.get(server);
		// A missing round manager is treated the same as no round running.
		boolean roundRunning = SolleVanMod.rounds() != null
				&& SolleVanMod.rounds().hasActiveRound();

		switch (name) {
			case "crystals" -> open(player, ChaosMenus.crystals(cash, roundRunning));
			case "crates" -> open(player, ChaosMenus.crates(cash, progress.pity(player.m_20148_())));
			case "perks" -> open(player, ChaosMenus.perks(cash, progress.owned(player.m_20148_()),
					page(argument)));
			case "slots" -> open(player, ChaosMenus.slots(cash));
			case "playlists" -> {
				// Only the host may start a round, and never while one is running.
				boolean canHost = !roundRunning && RoundDashboardChannel.canHost(player);
				open(player, ChaosMenus.playlists(loadedMods(), canHost));
			}
			case "leaderboards" -> open(player,
					LeaderboardMenus.create(SolleVanMod.leaderboard().data(), argument));
			case "spectate" -> open(player, ChaosMenus.spectate(watchable(player)));
			// The stake is clamped to an offered value before the bet menu is built around it.
			case "bets" -> open(player, ChaosMenus.bets(cash, stake(argument), contenders(player),
					BetLedger.get(server).countOf(player.m_20148_()), BetState.MAX_OPEN_PER_PLAYER, roundRunning));
			case "close" -> player.m_6915_();
			default -> LogUtils.getLogger().warn("Unknown menu {}", name);
		}
	}

	/**
	 * The click sound plays before the menu is shown, and handle is registered as the callback for
	 * the new menu.
	 */
	private static void open(ServerPlayer player, MenuLayout.Menu menu) {
		SoundPlayer.toPlayer(player, Moment.MENU_CLICK);
		ChaosMenuHost.open(player, menu, MenuActions::handle);
	}

	/** A stake argument, clamped to the stakes the menu shows. */
	private static int stake(String argument) {
		// page() parses the argument, so blank or bad text becomes 0. A value that matches no
		// offered stake, such as 37 when 37 is not listed, falls back to the third stake, or to
		// the last one when fewer than three are offered.
		int asked = page(argument);
		for (int offered : ChaosMenus.BET_STAKES) if (offered == asked) return asked;
		return ChaosMenus.BET_STAKES[Math.min(2, ChaosMenus.BET_STAKES.length - 1)];
	}

	/** The players that can be backed, shaped for the menu. Empty means there is nobody to bet on. */
	private static List<ChaosMenus.Contender> contenders(ServerPlayer viewer) {
		MinecraftServer server = viewer.f_8924_;
		// Sorting by name keeps the contender order stable each time the bet menu is reopened.
		List<ServerPlayer> online = server.m_6846_().m_11314_().stream()
				.filter(candidate -> !candidate.m_5833_() && candidate.m_6084_())
				.sorted(Comparator.comparing(candidate -> candidate.m_36316_().getName()))
				.toList();
		// With fewer than two eligible players there is no contest, so the empty list tells the
		// menu there is nobody to back.
		if (online.size() < 2) return List.of();
		BetLedger ledger = BetLedger.get(server);
		List<ChaosMenus.Contender> field = new java.util.ArrayList<>();
		for (ServerPlayer candidate : online) {
			// Odds are priced for each candidate against the current field size, and the last flag
			// marks a candidate this viewer has already backed.
			double odds = MatchBook.odds(MatchBook.Leg.winner(candidate.m_20148_()), online.size());
			field.add(new ChaosMenus.Contender(candidate.m_20148_().toString(),
					candidate.m_36316_().getName(), odds,
					ledger.hasBackedWinner(viewer.m_20148_(), candidate.m_20148_())));
		}
		return List.copyOf(field);
	}

	private static void bet(ServerPlayer player, String verb, List<String> parts) {
		// "bets:stake:<n>" only reopens the menu with a new stake selected. It places nothing.
		if (verb.equals("stake")) {
			openNamed(player, "bets", parts.size() > 2 ? parts.get(2) : "");
			return;
		}
		// A "back" action needs the subject's id in the third part and the stake in the fourth.
		// Anything else is ignored.
		if (!verb.equals("back") || parts.size() < 4) return;

		// The book is closed once the round is live.
		RoundManager rounds = SolleVanMod.rounds();
		if (rounds != null && rounds.hasActiveRound()) {
			player.m_213846_(note("The book is closed while a round is running."));
			return;
		}

		UUID subject;
		try {
			// A subject that does not parse as a UUID is dropped without a message.
			subject = UUID.fromString(parts.get(2));
		} catch (IllegalArgumentException notAnId) {
			return;
		}
		// The stake is clamped again here because the text comes from the client, not from the
		// menu that offered it.
		int stake = stake(parts.get(3));

		// Re-read the field: the backed player must still be in the lobby.
		List<ServerPlayer> online = player.f_8924_.m_6846_().m_11314_().stream()
				.filter(candidate -> !candidate.m_5833_() && candidate.m_6084_()).toList();
		// This uses the same filter as contenders(), so a player who has left, or who no longer
		// passes the filter, cannot be backed.
		if (online.size() < 2 || online.stream().noneMatch(c -> c.m_20148_().equals(subject))) {
			player.m_213846_(note("That player is no longer in the lobby."));
			openNamed(player, "bets", Integer.toString(stake));
			return;
		}

		BetLedger ledger = BetLedger.get(player.f_8924_);
		// The ticket cap is checked before any money moves, so refusing a bet never needs a
		// refund.
		if (ledger.countOf(player.m_20148_()) >= BetState.MAX_OPEN_PER_PLAYER) {
			player.m_213846_(note("You are already holding as many tickets as you can."));
			SoundPlayer.toPlayer(player, Moment.REFUSED);
			openNamed(player, "bets", Integer.toString(stake));
			return;
		}

		// The price is fixed here, against the real field size, not by the menu that showed it.
		MatchBook.Ticket ticket = MatchBook.place(player.m_20148_(),
				java.util.List.of(MatchBook.Leg.winner(subject)), stake, online.size());
		// Coins are taken before the ticket is stored. If BetLedger.place rejects the ticket, the
		// stake is earned back under "bet_refund", so a failed bet costs nothing.
		if (!CoinLedger.get(player.f_8924_).spend(player.m_20148_(), stake, "bet")) {
			player.m_213846_(note("You cannot afford that stake."));
			SoundPlayer.toPlayer(player, Moment.REFUSED);
			openNamed(player, "bets", Integer.toString(stake));
			return;
		}
		if (!ledger.place(ticket)) {
			CoinLedger.get(player.f_8924_).earn(player.m_20148_(), stake, "bet_refund");
			player.m_213846_(note("That bet could not be placed; your Crystals are back."));
			openNamed(player, "bets", Integer.toString(stake));
			return;
		}

		// The name is looked up again for the message, falling back to "them" if the subject is
		// not found.
		String name = online.stream().filter(c -> c.m_20148_().equals(subject)).findFirst()
				.map(c -> c.m_36316_().getName()).orElse("them");
		player.m_213846_(note(stake + " Crystals on " + name + " at "
				+ ChaosMenus.odds(ticket.odds()) + " — returns " + ticket.payout()
				+ " if they win."));
		SoundPlayer.toPlayer(player, Moment.PURCHASE);
		openNamed(player, "bets", Integer.toString(stake));
	}

	private static int page(String argument) {
		try {
			// Negatives clamp to 0, so "-3" gives 0 and "2" gives 2. stake() also relies on this
			// parser.
			return argument.isBlank() ? 0 : Math.max(0, Integer.parseInt(argument));
		} catch (NumberFormatException notANumber) {
			return 0;
		}
	}

	/**
	 * The set of loaded mod ids feeds both the playlist menu and the runnable check in
	 * startPlaylist.
	 */
	private static Set<String> loadedMods() {
		return ModList.get().getMods().stream().map(info -> info.getModId())
				.collect(Collectors.toSet());
	}

	/** The live round's living players, as menu data. Empty without a round manager. */
	private static List<ChaosMenus.Watchable> watchable(ServerPlayer player) {
		RoundManager rounds = SolleVanMod.rounds();
		if (rounds == null) return List.of();
		List<ChaosMenus.Watchable> targets = new java.util.ArrayList<>();
		// The value from m_21223_ is halved and rounded, so 15 shows as 8. The last field marks
		// the player this viewer is currently watching.
		for (ServerPlayer target : rounds.livingSpectatorTargets(player)) {
			targets.add(new ChaosMenus.Watchable(target.m_20148_().toString(),
					target.m_36316_().getName(), Math.round(target.m_21223_() / 2f),
					rounds.killsThisRound(target.m_20148_()),
					target.m_20148_().equals(rounds.spectatorTargetOf(player))));
		}
		return List.copyOf(targets);
	}

	private static void watch(ServerPlayer player, String targetId) {
		RoundManager rounds = SolleVanMod.rounds();
		if (rounds == null) return;
		UUID target;
		try {
			target = UUID.fromString(targetId);
		} catch (IllegalArgumentException notAnId) {
			return;
		}
		// spectateTarget decides whether the target is allowed, and a refusal leaves the menu open
		// with a message.
		if (!rounds.spectateTarget(player, target)) {
			player.m_213846_(note("You cannot watch that player."));
			return;
		}
		player.m_6915_();
	}

	private static void openCrate(ServerPlayer player, String verb, String gradeName) {
		// Only the "open" verb does anything for crates.
		if (!verb.equals("open")) return;
		final CrateTable.Grade grade;
		try {
			// Grade names are upper-cased with Locale.ROOT, so "common" matches COMMON whatever
			// the server's locale. An unknown grade is ignored.
			grade = CrateTable.Grade.valueOf(gradeName.toUpperCase(java.util.Locale.ROOT));
		} catch (IllegalArgumentException unknown) {
			return;
		}
		CrateTable.Crate crate = CrateTable.crate(grade);
		CoinLedger ledger = CoinLedger.get(player.f_8924_);
		PlayerProgress progress = PlayerProgress.get(player.f_8924_);

		// The crate price is spent first. If the player cannot pay, no pull is recorded and the
		// crate menu reopens.
		if (!ledger.spend(player.m_20148_(), crate.price(), "crate:" + grade.name())) {
			player.m_213846_(note("You cannot afford that crate."));
			SoundPlayer.toPlayer(player, Moment.REFUSED);
			openNamed(player, "crates", "");
			return;
		}

		// The count of pulls since the last headline for this grade, together with one random
		// double, decides the reward inside CrateTable.open.
		int since = progress.sinceHeadline(player.m_20148_(), grade.name());
		CrateTable.Reward reward = CrateTable.open(crate, since,
				player.m_217043_().m_188500_());

		// Record the pull so the count since the last headline stays right.
		progress.recordCrate(player.m_20148_(), grade, reward.headline());
		// The reward is granted only after the pull is recorded, so a failure in award cannot
		// leave the headline count stale.
		award(player, reward);

		// Headline pulls get their own sound.
		SoundPlayer.play(player, reward.headline() ? Moment.CRATE_HEADLINE : Moment.CRATE_OPEN);
		// Re-open the crate menu so the new balance shows.
		openNamed(player, "crates", "");
	}

	private static void award(ServerPlayer player, CrateTable.Reward reward) {
		CoinLedger ledger = CoinLedger.get(player.f_8924_);
		PlayerProgress progress = PlayerProgress.get(player.f_8924_);
		// COINS pays its value directly, PERK_CHARGE tries a perk grant, and every other kind is
		// paid out as its worth.
		switch (reward.kind()) {
			case COINS -> {
				ledger.earn(player.m_20148_(), reward.value(), "crate");
				player.m_213846_(note("The crate paid " + reward.value() + " Crystals."));
			}
			case PERK_CHARGE -> {
				if (PerkCatalog.exists(reward.id())
						&& progress.grant(player.m_20148_(), reward.id())) {
					player.m_213846_(
							note("The crate held a perk: " + reward.name() + "."));
				} else {
					// A charge that cannot be granted, or of a perk that is not known, is
					// paid out rather than lost.
					ledger.earn(player.m_20148_(), CrateTable.worth(reward), "crate_overflow");
					player.m_213846_(
							note(reward.name() + " went to Crystals instead."));
				}
			}
			default -> {
				// Rewards that cannot be collected yet pay out their worth instead.
				ledger.earn(player.m_20148_(), CrateTable.worth(reward), "crate_unclaimed");
				player.m_213846_(note(reward.name() + " is not collectable yet, so it"
						+ " paid " + CrateTable.worth(reward) + " Crystals."));
			}
		}
	}

	private static void perk(ServerPlayer player, String verb, String perkId) {
		PerkCatalog.Perk perk = PerkCatalog.get(perkId);
		// An unknown perk id is ignored before either verb is looked at.
		if (perk == null) return;
		PlayerProgress progress = PlayerProgress.get(player.f_8924_);

		if (verb.equals("arm")) {
			// Arming fails when the player holds no charge, and only the message differs. The perk
			// menu reopens in both cases.
			if (progress.arm(player.m_20148_(), perkId)) {
				player.m_213846_(note(perk.name() + " is armed for your next round."));
			} else {
				player.m_213846_(note("You do not have a charge of " + perk.name() + "."));
			}
			openNamed(player, "perks", "");
			return;
		}
		if (!verb.equals("buy")) return;

		// The charge cap is checked before spending, so a full stack is refused without a refund.
		if (progress.charges(player.m_20148_(), perkId) >= ProgressState.MAX_CHARGES) {
			player.m_213846_(
					note("You already hold as many charges of that perk as you can."));
			openNamed(player, "perks", "");
			return;
		}
		if (!CoinLedger.get(player.f_8924_).spend(player.m_20148_(), perk.price(),
				"perk:" + perkId)) {
			player.m_213846_(note("You cannot afford " + perk.name() + "."));
			SoundPlayer.toPlayer(player, Moment.REFUSED);
			openNamed(player, "perks", "");
			return;
		}
		// If the grant fails after payment, the full price is earned back under "perk_refund".
		if (!progress.grant(player.m_20148_(), perkId)) {
			CoinLedger.get(player.f_8924_).earn(player.m_20148_(), perk.price(), "perk_refund");
			player.m_213846_(note("That purchase could not be completed; your Crystals are back."));
		} else {
			// A freshly bought perk is armed straight away.
			progress.arm(player.m_20148_(), perkId);
			player.m_213846_(note("Bought " + perk.name() + ", armed for your next round."));
			SoundPlayer.toPlayer(player, Moment.PURCHASE);
		}
		openNamed(player, "perks", "");
	}

	private static void spin(ServerPlayer player, String stakeText) {
		int stake;
		try {
			// Unlike the bet stakes, the slot stake must parse exactly and fall between MIN_STAKE
			// and MAX_STAKE. Anything else is dropped without a message.
			stake = Integer.parseInt(stakeText);
		} catch (NumberFormatException notANumber) {
			return;
		}
		if (stake < SlotMachine.MIN_STAKE || stake > SlotMachine.MAX_STAKE) return;

		CoinLedger ledger = CoinLedger.get(player.f_8924_);
		if (!ledger.spend(player.m_20148_(), stake, "slots")) {
			player.m_213846_(note("You cannot afford that stake."));
			openNamed(player, "slots", "");
			return;
		}
		RandomSource random = player.m_217043_();
		// Three independent random doubles are handed to SlotMachine.spin, which decides the line
		// and the payout. A payout of 0 earns nothing and plays the refused sound.
		SlotMachine.Spin spin = SlotMachine.spin(stake, random.m_188500_(), random.m_188500_(),
				random.m_188500_());
		if (spin.payout() > 0) {
			ledger.earn(player.m_20148_(), spin.payout(), "slots");
		}
		// The message checks jackpot first, then win, then a loss.
		player.m_213846_(note(spin.line() + " — " + (spin.jackpot()
				? "JACKPOT! " + spin.payout() + " Crystals"
				: spin.win() ? "paid " + spin.payout() + " Crystals" : "nothing this time")));
		SoundPlayer.toPlayer(player, spin.payout() > 0 ? Moment.CRYSTALS_EARNED : Moment.REFUSED);
		openNamed(player, "slots", "");
	}

	private static void startPlaylist(ServerPlayer player, String playlistId) {
		Playlists.Playlist playlist = Playlists.get(playlistId);
		RoundManager rounds = SolleVanMod.rounds();
		// An unknown playlist, or no round manager, ends the action without a message.
		if (playlist == null || rounds == null) return;

		// The menu only enables the button for the host, but the action arrives from the client,
		// so re-check rather than trust what was clicked.
		if (!RoundDashboardChannel.canHost(player)) {
			player.m_213846_(note("Only the world owner or a server operator can choose a playlist."));
			return;
		}
		// A playlist that is not runnable with the loaded mods is refused before any setting is
		// touched.
		if (!playlist.runnable(loadedMods())) {
			player.m_213846_(note(playlist.name() + " is not ready to run on this install."));
			return;
		}
		if (rounds.hasActiveRound()) {
			player.m_213846_(note("A round is already running."));
			return;
		}

		try {
			HostSettings settings = rounds.hostSettings();
			// Each named setting is folded onto the current settings in turn. If any withValue
			// throws, updateHostSettings is never called, and the player only sees the error
			// message.
			for (Map.Entry<String, String> entry : playlist.settings().entrySet()) {
				settings = settings.withValue(entry.getKey(), entry.getValue());
			}
			// Only the settings the playlist names change.
			rounds.updateHostSettings(settings);
		} catch (IOException | RuntimeException error) {
			player.m_213846_(note("Could not apply that playlist: " + error.getMessage()));
			return;
		}
		// The player's menu is handled and the choice is broadcast only after the settings were
		// applied without an error.
		player.m_6915_();
		// Tell everyone what was just chosen.
		player.f_8924_.m_6846_().m_240416_(note(
				player.m_36316_().getName() + " picked the " + playlist.name()
						+ " playlist. Start when everyone is ready."), false);
	}

	private static Component note(String text) {
		// The coloured prefix and the white text are separate components, so the prefix colour
		// does not spill into the message.
		return Component.m_237113_("[Crystal Chaos] ").m_130940_(ChatFormatting.LIGHT_PURPLE)
				.m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.WHITE));
	}
}
