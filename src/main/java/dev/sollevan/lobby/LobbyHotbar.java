/*
 * Holds the fixed nine-button lobby hotbar and pure helpers over it. at and commandFor look up a
 * button by slot, and isButtonItem matches an item id against the table. stale and slotsToRepair
 * compare an array of the button index held in each slot against the layout where slot n holds
 * button n. stale is true exactly when slotsToRepair returns a non-empty list.
 */
package dev.sollevan.lobby;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The fixed, item-based navigation bar used in the lobby, one button per hotbar slot.
 */
public final class LobbyHotbar {
	public static final int SLOTS = 9;
	public static final String MARKER = "SolleVanLobbySlot";
	public static final int REFRESH_TICKS = 20;

	public record Button(int index, String itemId, String title, String subtitle, String command) {
	}

	/**
	 * Each button's index equals its position in the list, which at, stale and slotsToRepair all
	 * rely on.
	 */
	private static final List<Button> LAYOUT = List.of(
			new Button(0, "minecraft:nether_star", "Play", "Start a round, pick a mode, see who is in", "chaosgui"),
			new Button(1, "minecraft:ender_eye", "Playlists", "Chest looting, Random Blocks, Lucky Blocks and speed presets", "chaos playlists"),
			new Button(2, "minecraft:filled_map", "Battlefields", "Vote on the next map, or replay a favourite", "chaos maps"),
			new Button(3, "minecraft:slime_ball", "Lobby games", "Parkour and smash while you wait", "lobby games"),
			new Button(4, "minecraft:emerald", "Crystals", "Your balance, the shop, crates and perks", "chaos crystals"),
			new Button(5, "minecraft:gold_ingot", "Leaderboards", "Wins, kills, K/D and the records board", "chaos leaderboard"),
			new Button(6, "minecraft:spyglass", "Spectate", "Watch a round that is already running", "chaos watch"),
			new Button(7, "minecraft:comparator", "Settings", "Round length, modes and host options", "chaos settings"),
			new Button(8, "minecraft:written_book", "Guide", "How everything works, start to finish", "chaos guidebook"));

	private LobbyHotbar() {
	}

	public static List<Button> layout() {
		return LAYOUT;
	}

	public static Optional<Button> at(int index) {
		// Negative indices and indices of 9 or more give an empty Optional instead of throwing.
		return index >= 0 && index < LAYOUT.size() ? Optional.of(LAYOUT.get(index)) : Optional.empty();
	}

	/** Commands are taken only from this fixed table. */
	public static Optional<String> commandFor(int index) {
		return at(index).map(Button::command);
	}

	public static boolean isButtonItem(String itemId) {
		if (itemId == null) {
			return false;
		}
		// Lowercased with Locale.ROOT, so MINECRAFT:EMERALD matches; every id in the table is
		// already lowercase.
		String id = itemId.toLowerCase(Locale.ROOT);
		return LAYOUT.stream().anyMatch(button -> button.itemId().equals(id));
	}

	/** True when the first nine slots no longer contain the exact expected button sequence. */
	public static boolean stale(int[] present) {
		// Entries past the ninth are ignored, and any swap counts; e.g. {0,1,2,3,4,5,6,8,7} is
		// stale at slot 7.
		if (present == null || present.length < SLOTS) {
			return true;
		}
		for (int slot = 0; slot < SLOTS; slot++) {
			if (present[slot] != slot) {
				return true;
			}
		}
		return false;
	}

	/** Every slot when nothing is known; otherwise only the missing or wrong slots. */
	public static List<Integer> slotsToRepair(int[] present) {
		if (present == null) {
			// With a null array the result is all nine slots, 0 through 8.
			return java.util.stream.IntStream.range(0, SLOTS).boxed().toList();
		}
		List<Integer> broken = new ArrayList<>();
		for (int slot = 0; slot < SLOTS; slot++) {
			// Slots past the end of a short array count as broken, so a correct seven-entry array
			// gives [7, 8].
			if (slot >= present.length || present[slot] != slot) {
				broken.add(slot);
			}
		}
		// The result is an unmodifiable copy, so callers can't add to it.
		return List.copyOf(broken);
	}
}
