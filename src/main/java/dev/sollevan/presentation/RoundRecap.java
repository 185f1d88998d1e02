/*
 * Builds an end-of-round summary by comparing each participant's discovery totals at begin with
 * those read at complete. begin records the server, the roster and per-player baselines, then
 * marks the recap active. complete must receive the same server; it computes per-player deltas,
 * messages each online player and keeps the report, so later calls return the same report. cancel
 * resets all fields. Each instance tracks one recap at a time.
 */
package dev.sollevan.presentation;

import dev.sollevan.loot.DiscoverySavedData;
import dev.sollevan.loot.Tier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Observes persistent discovery storage without altering loot ownership. */
public final class RoundRecap {
    private static final String DISCOVERY_STORAGE_KEY = "sollevan_discoveries";
    /**
     * Limits the roster size; begin rejects a roster above this count and also an empty one.
     */
    private static final int MAX_PLAYERS = 64;
    private MinecraftServer owner;
    private Map<UUID, String> roster = Map.of();
    private Map<UUID, Baseline> baselines = Map.of();
    private boolean active;
    /**
     * Kept after completion so repeated complete calls return the same report; begin and cancel
     * clear it.
     */
    private Report completed;

    /** Records each participant's discovery totals at round start. */
    public void begin(MinecraftServer server, Map<UUID, String> participants) {
        Objects.requireNonNull(server);
        // Copied first, so later changes to the caller's map cannot alter the roster; Map.copyOf
        // throws on null keys or values.
        Map<UUID, String> names = Map.copyOf(participants);
        if (names.isEmpty() || names.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Recap roster must contain 1-64 players");
        }
        if (active) {
            // Beginning again with the same server and roster is a no-op.
            if (owner == server && roster.equals(names)) return;
            throw new IllegalStateException(
                    "An active recap must finish or cancel before another begins");
        }
        DiscoverySavedData data = discoveryData(server);
        LinkedHashMap<UUID, Baseline> before = new LinkedHashMap<>();
        // Baselines are taken in UUID order, one discovery read per player.
        names.keySet().stream().sorted().forEach(id -> before.put(id, snapshot(data, id)));
        owner = server;
        roster = names;
        baselines = Map.copyOf(before);
        completed = null;
        active = true;
    }

    /** Builds exactly one immutable report for the baseline owner. */
    public Optional<Report> complete(MinecraftServer server, Set<UUID> winners,
                                     Map<UUID, Integer> creditedKills, boolean competitive) {
        // A server mismatch must ignore stale work instead of consuming another server's recap.
        if (owner != server) {
            return Optional.empty();
        }
        if (!active) return Optional.ofNullable(completed);
        Objects.requireNonNull(winners);
        Objects.requireNonNull(creditedKills);
        DiscoverySavedData data = discoveryData(server);
        ArrayList<PlayerResult> lines = new ArrayList<>();
        for (UUID id : roster.keySet().stream().sorted().toList()) {
            Baseline before = baselines.get(id);
            Baseline after = snapshot(data, id);
            // A snapshot taken while no discovery data was stored makes this player's result
            // unavailable.
            boolean available = before.available && after.available;
            // Shrinking totals mark the recap unavailable rather than
            // presenting negative progress.
            if (available && after.uniqueItems < before.uniqueItems) {
                available = false;
            }
            Tier bestTier = null;
            // bestTier ends as the last-declared tier with a positive delta. For example, gains in
            // EPIC and LEGENDARY give LEGENDARY. Any negative delta marks the result unavailable.
            for (Tier tier : Tier.values()) {
                // Both maps hold every tier, because snapshot fills each one, so unboxing here
                // never meets null.
                long delta = after.byTier.get(tier) - before.byTier.get(tier);
                if (delta < 0) available = false;
                if (delta > 0) bestTier = tier;
            }
            // Kills are clamped at zero and ignored outside competitive rounds; for example, a
            // credited -3 becomes 0.
            int kills = competitive
                    ? Math.max(0, creditedKills.getOrDefault(id, 0)) : 0;
            // An unavailable result stores null for both the entry count and the tier, which
            // message shows as "unavailable" and omits the tier line.
            lines.add(new PlayerResult(id, roster.get(id), kills,
                    available ? after.uniqueItems - before.uniqueItems : null,
                    available ? bestTier : null));
        }
        // Winner IDs not in the roster are dropped; the rest are sorted by UUID and then mapped to
        // names.
        List<String> winnerNames = winners.stream()
                .filter(roster::containsKey)
                .sorted()
                .map(roster::get)
                .toList();
        // The recap is finished before any message is sent, so a failure while messaging still
        // leaves the report stored.
        completed = new Report(List.copyOf(lines), winnerNames, competitive);
        active = false;
        baselines = Map.of();
        for (PlayerResult line : completed.players) {
            // Only online players receive the message; offline participants still appear in the
            // report.
            ServerPlayer player = server.m_6846_().m_11259_(line.playerId);
            if (player != null) player.m_213846_(message(completed, line));
        }
        return Optional.of(completed);
    }

    public void cancel() {
        owner = null;
        roster = Map.of();
        baselines = Map.of();
        completed = null;
        active = false;
    }

    public boolean isActive() { return active; }

    private static DiscoverySavedData discoveryData(MinecraftServer server) {
        // Null when no discovery data has been stored; snapshots then count as unavailable.
        return server.m_129783_().m_8895_().m_164858_(
                DiscoverySavedData::load, DISCOVERY_STORAGE_KEY);
    }

    /**
     * Every tier gets an entry, zero when data is null, and available records whether data
     * existed.
     */
    private static Baseline snapshot(DiscoverySavedData data, UUID id) {
        EnumMap<Tier, Long> tiers = new EnumMap<>(Tier.class);
        for (Tier tier : Tier.values()) {
            tiers.put(tier, data == null ? 0L : data.tierTotal(id, tier));
        }
        return new Baseline(data != null,
                data == null ? 0 : data.uniqueItems(id), Map.copyOf(tiers));
    }

    private static Component message(Report report, PlayerResult mine) {
        String outcome;
        if (!report.competitive) {
            outcome = "Practice round — no leaderboard credit";
        } else if (report.winners.isEmpty()) {
            outcome = "Draw";
        } else {
            // At most eight names are shown; for example, 11 winners gives eight names plus " + 3
            // teammates".
            outcome = "Winners: " + String.join(", ",
                    report.winners.stream().limit(8).toList());
            if (report.winners.size() > 8) {
                outcome += " + " + (report.winners.size() - 8) + " teammates";
            }
        }
        MutableComponent message = Component.m_237113_("✦ ROUND RECAP ✦\n")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(outcome + "\n").m_130940_(ChatFormatting.WHITE));
        String discoveries = mine.newCollectionEntries == null
                ? "Discovery recap unavailable"
                : mine.newCollectionEntries + " new collection "
                + (mine.newCollectionEntries == 1 ? "entry" : "entries");
        // The kills segment appears only in competitive rounds, in singular or plural form.
        String kills = report.competitive ? mine.creditedKills + " credited "
                + (mine.creditedKills == 1 ? "kill" : "kills") + " · " : "";
        message.m_7220_(Component.m_237113_("You: " + kills + discoveries)
                .m_130940_(ChatFormatting.AQUA));
        if (mine.highestRecordedTier != null) {
            message.m_7220_(Component.m_237113_("\nBest recorded tier: "
                            + mine.highestRecordedTier.name())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        return message;
    }

    private record Baseline(boolean available, int uniqueItems, Map<Tier, Long> byTier) {}

    public record PlayerResult(UUID playerId, String name, int creditedKills,
                               Integer newCollectionEntries, Tier highestRecordedTier) {}

    public record Report(List<PlayerResult> players, List<String> winners,
                         boolean competitive) {
        /**
         * The lists are copied, so a Report stays unchanged even if built from mutable lists;
         * List.copyOf also rejects null elements.
         */
        public Report {
            players = List.copyOf(players);
            winners = List.copyOf(winners);
        }
    }
}
