/*
 * Keeps an ordered ring of players who can still be watched, plus the set of spectators currently
 * watching. The selected target is stored as an index that every read wraps with floorMod, so
 * current, next, previous and caption stay in range as the ring shrinks. eliminated shifts the
 * index so the same target usually stays selected, and startWatching jumps to the killer when the
 * killer is still in the ring.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class SpectatorCycle {
	private final List<UUID> targets = new ArrayList<>();
	/**
	 * A LinkedHashSet keeps spectators in the order they started watching and ignores a second
	 * start for the same one.
	 */
	private final Set<UUID> watching = new LinkedHashSet<>();
	private int index;

	public SpectatorCycle(List<UUID> alive) {
		targets.addAll(alive);
	}

	public List<UUID> targets() {
		return List.copyOf(targets);
	}

	public boolean empty() {
		return targets.isEmpty();
	}

	public UUID current() {
		// Returns null once nobody is left, so callers must handle an empty ring.
		return targets.isEmpty() ? null : targets.get(Math.floorMod(index, targets.size()));
	}

	public void eliminated(UUID player) {
		int position = targets.indexOf(player);

		if (position < 0) {
			return;
		}

		targets.remove(position);

		if (targets.isEmpty()) {
			index = 0;
		} else if (position < index || index >= targets.size()) {
			// Removing an entry before the index steps back to keep the same target: [A,B,C] at
			// index 2 (C) minus A gives [B,C] at index 1, still C. Removing the selected last
			// entry wraps back: [A,B,C] at index 2 minus C gives index 1, B.
			index = Math.floorMod(index - 1, targets.size());
		}
	}

	public void joined(UUID player) {
		if (!targets.contains(player)) {
			targets.add(player);
		}
	}

	public UUID startWatching(UUID spectator, UUID killer) {
		watching.add(spectator);

		// A null or already eliminated killer leaves the previous selection in place.
		if (killer != null && targets.contains(killer)) {
			index = targets.indexOf(killer);
		}

		return current();
	}

	public void stopWatching(UUID spectator) {
		watching.remove(spectator);
	}

	public Set<UUID> spectators() {
		return Set.copyOf(watching);
	}

	public UUID next() {
		if (targets.isEmpty()) {
			return null;
		}

		index = Math.floorMod(index + 1, targets.size());
		return current();
	}

	public UUID previous() {
		if (targets.isEmpty()) {
			return null;
		}

		index = Math.floorMod(index - 1, targets.size());
		return current();
	}

	public boolean focus(UUID player) {
		int position = targets.indexOf(player);

		if (position < 0) {
			return false;
		}

		index = position;
		return true;
	}

	public String caption(String name) {
		// Position is shown 1-based, so index 0 of 3 reads "1 of 3".
		return targets.isEmpty() ? "Nobody left to watch" : "Watching " + name + " (" + (Math.floorMod(index, targets.size()) + 1) + " of " + targets.size() + ")";
	}
}
