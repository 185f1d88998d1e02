package dev.sollevan.round;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What players walked into rounds wearing, and how those rounds went.
 *
 * Keeps a bounded number of recent rounds per player; LoadoutLedger persists
 * it as SavedData.
 */
public final class LoadoutHistory {
    /** Rounds kept per player. */
    public static final int KEPT_PER_PLAYER = 20;

    /** A single round, as it will be kept. */
    public record Loadout(
            String roundId,
            long finishedAtMillis,
            Map<String, String> items,   // slot -> item
            int kills,
            String outcome,
            String killedBy) {
        public Loadout {
            items = Map.copyOf(items);
            if (roundId == null || roundId.isBlank()) throw new IllegalArgumentException("A loadout belongs to a round");
            if (kills < 0) throw new IllegalArgumentException("Negative kills");
        }

        public boolean won() { return "WON".equals(outcome); }
        public String weapon() { return items.getOrDefault("mainhand", "empty handed"); }
        public String summary() {
            return (won() ? "WON" : outcome) + " · " + kills + (kills == 1 ? " kill" : " kills")
                    + " · " + weapon()
                    + (killedBy != null && !killedBy.isBlank() ? " · killed by " + killedBy : "");
        }
    }

    private final Map<UUID, Deque<Loadout>> byPlayer = new HashMap<>();

    /** Record a round, keeping only the most recent few — newest first. */
    public void record(UUID player, Loadout loadout) {
        Deque<Loadout> history = byPlayer.computeIfAbsent(player, unused -> new ArrayDeque<>());
        history.addFirst(loadout);
        while (history.size() > KEPT_PER_PLAYER) history.removeLast();
    }

    public List<Loadout> recent(UUID player, int limit) {
        Deque<Loadout> history = byPlayer.get(player);
        if (history == null) return List.of();
        return history.stream().limit(Math.max(0, limit)).toList();
    }

    public Loadout last(UUID player) {
        Deque<Loadout> history = byPlayer.get(player);
        return history == null || history.isEmpty() ? null : history.peekFirst();
    }

    /** The round with the most kills; ties go to a win, then to the latest. */
    public Loadout best(UUID player) {
        return recent(player, KEPT_PER_PLAYER).stream()
                .max(Comparator.comparingInt(Loadout::kills)
                        .thenComparing(Loadout::won)
                        .thenComparingLong(Loadout::finishedAtMillis))
                .orElse(null);
    }

    /** How often each weapon turned up, most common first. */
    public List<String> favouriteWeapons(UUID player, int limit) {
        Map<String, Integer> counts = new HashMap<>();
        for (Loadout round : recent(player, KEPT_PER_PLAYER)) counts.merge(round.weapon(), 1, Integer::sum);
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry::getKey));
        return ranked.stream().limit(Math.max(0, limit)).map(Map.Entry::getKey).toList();
    }

    public int rounds(UUID player) { return recent(player, KEPT_PER_PLAYER).size(); }
    public int wins(UUID player) { return (int) recent(player, KEPT_PER_PLAYER).stream().filter(Loadout::won).count(); }

    public Set<UUID> players() { return Set.copyOf(byPlayer.keySet()); }

    public void forget(UUID player) { byPlayer.remove(player); }
}
