/*
 * Holds one battlefield vote at a time: start validates and copies a ballot, cast records or
 * replaces a player's choice until the deadline, and finish picks the winner. Time is whatever
 * long the caller passes as now, so nothing closes by itself; the caller must poll ready and then
 * call finish. cancel resets every field, whereas finish only clears active, leaving options and
 * ballots visible to snapshot.
 */
package dev.sollevan.arena;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class MapVoteService {
    /**
     * A null blueprint makes the option the random one. IDs are 1–48 lowercase letters, digits,
     * underscores or hyphens; labels are non-blank, at most 64 chars, with no control characters
     * or code 167 (§).
     */
    public record Option(String id, String label, ArenaBlueprint blueprint) {
        public Option {
            if (id == null || !id.matches("[a-z0-9_-]{1,48}"))
                throw new IllegalArgumentException("Invalid ballot option ID.");
            if (label == null || label.isBlank() || label.length() > 64
                    || label.chars().anyMatch(c -> Character.isISOControl(c) || c == 167))
                throw new IllegalArgumentException("Invalid ballot option label.");
        }

        public boolean random() { return blueprint == null; }
    }

    public record Snapshot(boolean active, List<Option> options, Map<String, Integer> counts,
                           Map<UUID, String> ballots, long ticksRemaining, int eligiblePlayers) {}

    private List<Option> options = List.of();
    private Set<UUID> eligible = Set.of();
    private final Map<UUID, String> ballots = new LinkedHashMap<>();
    private long deadline;
    private boolean active;

    public void start(List<Option> newOptions, Set<UUID> players, long now, int durationTicks) {
        if (active) throw new IllegalStateException("A battlefield vote is already open.");
        // Copies are taken so later changes by the caller cannot alter an open ballot.
        newOptions = List.copyOf(newOptions);
        players = Set.copyOf(players);
        if (newOptions.size() < 2 || newOptions.size() > 8
                || newOptions.stream().map(Option::id).distinct().count() != newOptions.size())
            throw new IllegalArgumentException("Choose between two and eight unique ballot options.");
        if (newOptions.stream().filter(Option::random).count() > 1)
            throw new IllegalArgumentException("A ballot may contain only one random option.");
        if (players.isEmpty() || players.size() > 64)
            throw new IllegalArgumentException("A vote requires 1–64 eligible players.");
        // 20 to 2400 ticks is 1 to 120 seconds at the game's 20 ticks per second, matching the
        // message.
        if (durationTicks < 20 || durationTicks > 2_400 || now < 0)
            throw new IllegalArgumentException("Vote duration must be between 1 and 120 seconds.");

        int playerCount = players.size();
        if (newOptions.stream().anyMatch(option -> option.blueprint() != null
                && option.blueprint().capacity() < playerCount))
            throw new IllegalArgumentException("A ballot battlefield is too small for this group.");
        // All checks finish before any field is assigned, so a rejected start leaves the previous
        // state untouched.
        long newDeadline = Math.addExact(now, durationTicks);

        options = newOptions;
        eligible = players;
        deadline = newDeadline;
        ballots.clear();
        active = true;
    }

    public void cast(UUID player, String optionId, long now) {
        if (!active || now >= deadline)
            throw new IllegalStateException("Battlefield voting has closed.");
        if (!eligible.contains(player))
            throw new IllegalArgumentException("You were not in the lobby when this vote opened.");
        if (options.stream().noneMatch(option -> option.id().equals(optionId)))
            throw new IllegalArgumentException("That battlefield is not on this ballot.");
        // put replaces an earlier choice, so a player who changes their mind is still counted
        // once.
        ballots.put(player, optionId);
    }

    public boolean active() { return active; }
    public boolean ready(long now) { return active && now >= deadline; }

    public Snapshot snapshot(long now) {
        return new Snapshot(active, options, Collections.unmodifiableMap(counts()),
                Collections.unmodifiableMap(new LinkedHashMap<>(ballots)),
                active ? Math.max(0, deadline - now) : 0, eligible.size());
    }

    /**
     * Only callable once the deadline has passed while active; a second call fails because active
     * is already false.
     */
    public Option finish(long now, Random random) {
        if (!ready(now)) throw new IllegalStateException("The battlefield vote is still open or has already ended.");
        var counts = counts();
        // With no ballots the maximum is 0 and every option ties, so the winner is fully random.
        int max = counts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        var winners = options.stream().filter(option -> counts.get(option.id()) == max).toList();
        // Ties are broken at random among the leading options
        var winner = winners.get(random.nextInt(winners.size()));
        active = false;
        return winner;
    }

    public void cancel() {
        active = false;
        options = List.of();
        eligible = Set.of();
        ballots.clear();
        deadline = 0;
    }

    /**
     * Every option starts at 0 in ballot order; computeIfPresent ignores any ballot whose ID is
     * not on the current ballot.
     */
    private LinkedHashMap<String, Integer> counts() {
        var result = new LinkedHashMap<String, Integer>();
        for (Option option : options) result.put(option.id(), 0);
        for (String option : ballots.values()) result.computeIfPresent(option, (ignored, count) -> count + 1);
        return result;
    }
}
