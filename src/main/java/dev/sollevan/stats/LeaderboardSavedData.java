/*
 * Keeps per-player statistics (wins, kills, completed rounds, deaths) keyed by UUID as immutable
 * Profile records. Each recording method reads the current record through profile(), which
 * supplies a zero-filled default for unknown players, stores an updated copy, then calls m_77762_.
 * load rebuilds the map from a CompoundTag and m_7176_ writes it back in UUID order, while ranked
 * and profiles give read-only views for display.
 */
package dev.sollevan.stats;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class LeaderboardSavedData extends SavedData {
    public static final String STORAGE_KEY = "sollevan_leaderboard";

    /**
     * Only players with at least one recorded event appear here, because the default built by
     * profile() is never stored on its own.
     */
    private final Map<UUID, Profile> players = new HashMap<>();

    public void recordKill(UUID playerId, String playerName) {
        // For an unknown player this starts from the zero profile named by its UUID string, so a
        // first kill stores kills = 1.
        Profile previous = profile(playerId);
        players.put(playerId, new Profile(
                playerId,
                currentName(playerName, previous),
                previous.wins(),
                increment(previous.kills()),
                previous.rounds(),
                previous.deaths()));
        m_77762_();
    }

    public void recordDeath(UUID playerId, String playerName) {
        Profile previous = profile(playerId);
        players.put(playerId, new Profile(
                playerId,
                currentName(playerName, previous),
                previous.wins(),
                previous.kills(),
                previous.rounds(),
                increment(previous.deaths())));
        m_77762_();
    }

    /**
     * Every roster member gains one round, and only those also in winners gain a win; UUIDs in
     * winners but absent from roster are ignored.
     */
    public void recordCompletedRound(Map<UUID, String> roster, Set<UUID> winners) {
        Objects.requireNonNull(roster, "roster");
        Objects.requireNonNull(winners, "winners");
        // Null keys are rejected before any profile is replaced, so a bad roster leaves the map
        // untouched rather than partly updated.
        for (UUID playerId : roster.keySet()) Objects.requireNonNull(playerId, "roster player UUID");
        roster.forEach((playerId, playerName) -> {
            Profile previous = profile(playerId);
            players.put(playerId, new Profile(
                    playerId,
                    currentName(playerName, previous),
                    winners.contains(playerId) ? increment(previous.wins()) : previous.wins(),
                    previous.kills(),
                    increment(previous.rounds()),
                    previous.deaths()));
        });
        // An empty roster changes nothing, so m_77762_ is not called for it.
        if (!roster.isEmpty()) m_77762_();
    }

    public Profile profile(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // The default is built per call and not inserted, so reading a profile never adds a
        // player.
        return players.getOrDefault(playerId, new Profile(playerId, playerId.toString(), 0L, 0L, 0L, 0L));
    }

    public Map<UUID, Profile> profiles() {
        // Callers get an immutable snapshot, and later recordings do not show up in it.
        return Map.copyOf(players);
    }

    /**
     * Sorts highest first by the chosen metric, then by wins, then by kills, then by name ignoring
     * case, then by UUID string, so ties always have a fixed order; for example two players on 5
     * kills under "kills" are split by wins first.
     */
    public List<Profile> ranked(String metric) {
        ToLongFunction<Profile> selected = switch (normalizeMetric(metric)) {
            case "kills" -> Profile::kills;
            case "rounds" -> Profile::rounds;
            default -> Profile::wins;
        };
        Comparator<Profile> order = Comparator
                .comparingLong(selected).reversed()
                .thenComparing(Comparator.comparingLong(Profile::wins).reversed())
                .thenComparing(Comparator.comparingLong(Profile::kills).reversed())
                .thenComparing(Profile::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(profile -> profile.playerId().toString());
        return players.values().stream().sorted(order).toList();
    }

    public static String normalizeMetric(String metric) {
        // Only the exact lowercase strings "kills" and "rounds" are kept; null, "Kills" or
        // anything else becomes "wins".
        return "kills".equals(metric) ? "kills" : "rounds".equals(metric) ? "rounds" : "wins";
    }

    public static LeaderboardSavedData load(CompoundTag root) {
        LeaderboardSavedData data = new LeaderboardSavedData();
        // 10 is the compound tag type id
        ListTag entries = root.m_128437_("players", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            // Entries that fail the m_128403_ check on "id" are skipped rather than given a
            // made-up UUID.
            if (!entry.m_128403_("id")) continue;
            UUID playerId = entry.m_128342_("id");
            String name = entry.m_128461_("name");
            // A blank stored name falls back to the UUID string, matching the default used by
            // profile().
            if (name.isBlank()) name = playerId.toString();
            data.players.put(playerId, new Profile(
                    playerId,
                    name,
                    Math.max(0L, entry.m_128454_("wins")),
                    Math.max(0L, entry.m_128454_("kills")),
                    Math.max(0L, entry.m_128454_("rounds")),
                    Math.max(0L, entry.m_128454_("deaths"))));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Entries are written in UUID string order so the output does not depend on HashMap
        // iteration order.
        root.m_128405_("schema_version", 2);
        ListTag entries = new ListTag();
        players.values().stream()
                .sorted(Comparator.comparing(profile -> profile.playerId().toString()))
                .forEach(profile -> {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128362_("id", profile.playerId());
                    entry.m_128359_("name", profile.name());
                    entry.m_128356_("wins", profile.wins());
                    entry.m_128356_("kills", profile.kills());
                    entry.m_128356_("rounds", profile.rounds());
                    entry.m_128356_("deaths", profile.deaths());
                    entries.add(entry);
                });
        root.m_128365_("players", entries);
        return root;
    }

    private static String currentName(String suppliedName, Profile previous) {
        // A null or blank name keeps the stored one, which for a new player is the UUID string.
        return suppliedName == null || suppliedName.isBlank() ? previous.name() : suppliedName;
    }

    private static long increment(long value) {
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative count.
        return value == Long.MAX_VALUE ? value : value + 1L;
    }

    public record Profile(UUID playerId, String name, long wins, long kills, long rounds, long deaths) {
        public double killDeathRatio() {
            // With no deaths the ratio is the kill count itself: 7 kills and 0 deaths gives 7.0,
            // while 7 kills and 2 deaths gives 3.5.
            return deaths == 0L ? kills : (double) kills / deaths;
        }
    }
}
