/*
 * Accumulates per-item balance numbers across rounds: record() takes a finished Round and updates
 * one ItemStats per item name for finds, carries, rounds held and won, kills, kill seconds and
 * deaths while holding. Entries are keyed by exact string and created lazily by stats(), so any
 * name seen as a found item, a carried item or a kill weapon gets one. The query methods filter
 * and sort those entries into ranked lists, and summary() turns two of them into text lines.
 */
package dev.sollevan.telemetry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The running totals behind the balance report. */
public final class BalanceLog {
    public record Found(String item, String tier, String source) {}

    public record Carried(UUID player, String item, String slot) {}

    public record Kill(UUID killer, UUID victim, String weapon, int seconds, double distance) {}

    /** Everything that happened in one round. */
    public record Round(
            String id,
            long startedAtMillis,
            int players,
            String mode,
            List<Found> found,
            List<Carried> carriedIntoBattle,
            List<Kill> kills,
            UUID winner,
            int battleSeconds
    ) {
        /**
         * The lists are copied so later changes to the caller's lists do not change the round;
         * List.copyOf also throws on a null list or null element, before the player count is
         * checked.
         */
        public Round {
            found = List.copyOf(found);
            carriedIntoBattle = List.copyOf(carriedIntoBattle);
            kills = List.copyOf(kills);
            if (players < 1) throw new IllegalArgumentException("A round needs players");
        }
    }

    /** Accumulated numbers for one item, exposed read-only. */
    public static final class ItemStats {
        private final String item;
        /**
         * Stays "" until a find with a non-empty tier sets it.
         */
        private String tier = "";

        private int found;
        /**
         * Counts every Carried entry, including repeats of the same item by one player, whereas
         * roundsHeld counts each player-item pair once per round.
         */
        private int carried;
        private int kills;
        private int deathsHolding;
        private int roundsWonHolding;
        private int roundsHeld;
        /**
         * Sum of non-negative kill times in seconds, divided by kills for the average.
         */
        private long killSeconds;

        ItemStats(String item) {
            this.item = item;
        }

        public String item() {
            return item;
        }

        public String tier() {
            return tier;
        }

        public int found() {
            return found;
        }

        public int carriedIntoBattle() {
            return carried;
        }

        public int kills() {
            return kills;
        }

        public int deathsHolding() {
            return deathsHolding;
        }

        public int roundsHeld() {
            return roundsHeld;
        }

        public int roundsWonHolding() {
            return roundsWonHolding;
        }

        /** How often the item is actually picked when it was on offer. */
        public double pickRate() {
            // For example 10 finds and 3 carries give 0.3; carries are counted independently of
            // finds, so the value can exceed 1.0.
            return found == 0 ? 0.0 : (double) carried / found;
        }

        /** Kills earned per battle the item was carried into. */
        public double killsPerBattle() {
            // For example 4 kills over 8 carries give 0.5.
            return carried == 0 ? 0.0 : (double) kills / carried;
        }

        public double winRate() {
            // For example 2 won rounds out of 5 held give 0.4.
            return roundsHeld == 0 ? 0.0 : (double) roundsWonHolding / roundsHeld;
        }

        public double averageKillSeconds() {
            return kills == 0 ? 0.0 : (double) killSeconds / kills;
        }

        public double killDeathRatio() {
            // With no deaths while holding, the ratio equals the kill count.
            return deathsHolding == 0 ? kills : (double) kills / deathsHolding;
        }

        @Override
        public String toString() {
            // Percentages are rounded to whole numbers, so a pick rate of 0.333 prints as "33%".
            return String.format(
                    "%s [%s] found=%d carried=%d (%.0f%%) kills=%d (%.2f/battle) win=%.0f%% ttk=%.0fs",
                    item, tier, found, carried, pickRate() * 100.0, kills, killsPerBattle(), winRate() * 100.0, averageKillSeconds());
        }
    }

    private final Map<String, ItemStats> items = new HashMap<>();
    private final List<Round> rounds = new ArrayList<>();

    public void record(Round round) {
        // The round is added first, so roundCount includes it even if a later step in this method
        // throws.
        rounds.add(round);
        for (Found found : round.found()) {
            ItemStats stats = stats(found.item());
            stats.found++;
            // The first non-empty tier seen sticks; later finds with another tier do not overwrite
            // it.
            if (stats.tier.isEmpty()) stats.tier = found.tier();
        }

        // Who carried what, for win rate and deaths; each player counts an item once per round.
        Map<UUID, Set<String>> heldBy = new HashMap<>();
        for (Carried carried : round.carriedIntoBattle()) {
            stats(carried.item()).carried++;
            // The set collapses repeats, so a player carrying the same item twice gives that item
            // one round held.
            heldBy.computeIfAbsent(carried.player(), ignored -> new HashSet<>()).add(carried.item());
        }
        heldBy.forEach((player, held) -> {
            // A null winner equals no player, so no item gains a won round.
            boolean won = player.equals(round.winner());
            for (String item : held) {
                ItemStats stats = stats(item);
                stats.roundsHeld++;
                if (won) stats.roundsWonHolding++;
            }
        });

        for (Kill kill : round.kills()) {
            // Weapons are counted by name even when never found or carried, so names such as
            // "unarmed" get their own entry.
            ItemStats stats = stats(kill.weapon());
            stats.kills++;
            // Negative kill times add nothing to the total.
            stats.killSeconds += Math.max(0, kill.seconds());
            // Each item the victim carried gains a death, and a victim listed in two kills is
            // counted twice.
            for (String item : heldBy.getOrDefault(kill.victim(), Set.of())) {
                stats(item).deathsHolding++;
            }
        }
    }

    public int roundCount() {
        return rounds.size();
    }

    public ItemStats item(String item) {
        // Returns null for an item never seen.
        return items.get(item);
    }

    public List<ItemStats> all() {
        // Snapshot in HashMap iteration order, so the order is unspecified.
        return List.copyOf(items.values());
    }

    /** Items that earn the most kills per battle they are carried into. */
    public List<ItemStats> overperforming(int minimumBattles) {
        // Items with fewer carries than minimumBattles are dropped, and the rest are ordered by
        // kills per battle, highest first.
        return items.values().stream()
                .filter(stats -> stats.carriedIntoBattle() >= minimumBattles)
                .sorted(Comparator.comparingDouble(ItemStats::killsPerBattle).reversed())
                .toList();
    }

    /** Items that are found often but rarely picked. */
    public List<ItemStats> ignored(int minimumFinds, double pickRateBelow) {
        // The rate test is strict, so an item exactly at pickRateBelow is left out; results run
        // from lowest pick rate up.
        return items.values().stream()
                .filter(stats -> stats.found() >= minimumFinds && stats.pickRate() < pickRateBelow)
                .sorted(Comparator.comparingDouble(ItemStats::pickRate))
                .toList();
    }

    public List<ItemStats> winMakers(int minimumRounds, double expectedWinRate) {
        // An item must beat one and a half times the expected rate: with expectedWinRate 0.25 it
        // needs more than 0.375 over at least minimumRounds held.
        return items.values().stream()
                .filter(stats -> stats.roundsHeld() >= minimumRounds && stats.winRate() > expectedWinRate * 1.5)
                .sorted(Comparator.comparingDouble(ItemStats::winRate).reversed())
                .toList();
    }

    /** Plain-text overview of the strongest and the most ignored items. */
    public List<String> summary(int limit) {
        List<String> lines = new ArrayList<>();
        lines.add("Rounds recorded: " + rounds.size() + ", distinct items seen: " + items.size());
        lines.add("-- kills per battle carried --");
        // Uses fixed thresholds of 3 battles here and 5 finds below 0.2 further down, independent
        // of the limits BalanceRecorder passes for its JSON report.
        overperforming(3).stream().limit(limit).forEach(stats -> lines.add("  " + stats));
        lines.add("-- found but left behind --");
        ignored(5, 0.2).stream().limit(limit).forEach(stats -> lines.add("  " + stats));
        return List.copyOf(lines);
    }

    private ItemStats stats(String item) {
        // Creates an empty entry on first use, so every caller gets a non-null ItemStats.
        return items.computeIfAbsent(item, ItemStats::new);
    }
}
