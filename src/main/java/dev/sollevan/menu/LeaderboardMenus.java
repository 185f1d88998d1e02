/*
 * Builds a four-row leaderboard menu for one metric: wins, kills and rounds buttons whose actions
 * pick the metric, up to ten ranked player heads, a placeholder when nobody is ranked, and a close
 * button.
 */
package dev.sollevan.menu;

import dev.sollevan.stats.LeaderboardSavedData;

import java.util.List;
import java.util.Locale;

/** Chest-inventory leaderboard menu. */
public final class LeaderboardMenus
{
	private LeaderboardMenus()
	{
	}

	public static MenuLayout.Menu create(final LeaderboardSavedData data, final String requestedMetric)
	{
		// The normalized metric feeds both the title and the ranking, so the two always agree.
		final String metric = LeaderboardSavedData.normalizeMetric(requestedMetric);
		final MenuLayout.Builder menu = new MenuLayout.Builder("Leaderboards \u00b7 " + metric, 4);
		menu.put(1, "minecraft:gold_ingot", "\u00a7eWins", List.of("\u00a77Rank by round wins"), "menu:leaderboards:wins");
		menu.put(4, "minecraft:diamond_sword", "\u00a7cKills", List.of("\u00a77Rank by battle kills"), "menu:leaderboards:kills");
		menu.put(7, "minecraft:clock", "\u00a7bRounds", List.of("\u00a77Rank by completed rounds"), "menu:leaderboards:rounds");
		// Null data is treated as an empty ranking, which shows the placeholder.
		final List<LeaderboardSavedData.Profile> ranked = data == null ? List.of() : data.ranked(metric);
		// Ten fixed slots cap the board at ten players; the third-ranked profile lands in slot 12.
		final int[] rankSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};
		for (int index = 0; index < Math.min(rankSlots.length, ranked.size()); index++)
		{
			final LeaderboardSavedData.Profile profile = ranked.get(index);
			menu.put(rankSlots[index], "minecraft:player_head",
				"\u00a7f#" + (index + 1) + " \u00b7 " + profile.name(),
				List.of("\u00a7eWins: " + profile.wins(), "\u00a7cKills: " + profile.kills(),
					"\u00a7bRounds: " + profile.rounds(), "\u00a77K/D: " + String.format(Locale.ROOT, "%.2f", profile.killDeathRatio())),
				null);
		}
		// Slot 13 is also a rank slot, but it is only reused here when no profile filled it.
		if (ranked.isEmpty())
		{
			menu.put(13, "minecraft:paper", "\u00a77Your story starts here",
				List.of("\u00a77Complete a competitive round to join the board."), null);
		}
		menu.put(31, "minecraft:barrier", "\u00a77Close", List.of(), "menu:close");
		return menu.build();
	}
}
