/*
 * Keeps a persistent ledger of roll ids, the first finder of each item string, and each player's
 * distinct items and per-tier counts. record is the only write path: a roll id already seen is
 * ignored, so replays do not count twice, and m_77762_ is called only after a new roll. load
 * rebuilds all three collections from the tag lists that m_7176_ writes. It skips entries without
 * ids and first-finder entries with blank items or unknown tier names. stackableIdentity derives a
 * repeatable roll id from a player and an entry.
 */
package dev.sollevan.loot;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent server-wide anti-duplication ledger and per-player chaos statistics. */
public final class DiscoverySavedData extends SavedData {
    /**
     * The name-based UUID is deterministic, so the same player and entry always yield the same id;
     * used as rollId, it makes a second record for that pair return false.
     */
    public static UUID stackableIdentity(UUID player, String entry) {
        return UUID.nameUUIDFromBytes(("sollevan:stackable:v1:" + player + ":" + entry)
            .getBytes(StandardCharsets.UTF_8));
    }
    public record FirstDiscovery(UUID playerId, String playerName, Tier tier, String source, String time) {}

    private static final class PlayerStats {
        /**
         * items keeps distinct item strings, while byTier counts every recorded roll, so a
         * player's total can exceed uniqueItems.
         */
        private final Set<String> items = new HashSet<>();
        private final EnumMap<Tier, Long> byTier = new EnumMap<>(Tier.class);
    }

    private final Set<UUID> recordedRolls = new HashSet<>();
    private final Map<String, FirstDiscovery> firstFinders = new HashMap<>();
    private final Map<UUID, PlayerStats> players = new HashMap<>();

    /** Returns true only for a new roll, making repeated/reloaded operations idempotent. */
    public boolean record(UUID rollId, UUID playerId, String playerName, String item, Tier tier, String source, String time) {
        // Set.add returns false for a duplicate id, so nothing else changes on a repeat.
        if (!recordedRolls.add(rollId)) return false;
        // putIfAbsent keeps the earliest finder; later finds of the same item, even by other
        // players, never overwrite it.
        firstFinders.putIfAbsent(item, new FirstDiscovery(playerId, playerName, tier, source, time));
        PlayerStats stats = players.computeIfAbsent(playerId, ignored -> new PlayerStats());
        stats.items.add(item); stats.byTier.merge(tier, 1L, Long::sum);
        m_77762_();
        return true;
    }

    public long total(UUID playerId) {
        PlayerStats stats = players.get(playerId);
        // A player's total is the sum of their per-tier counts, and an unknown player gives 0.
        return stats == null ? 0L : stats.byTier.values().stream().mapToLong(Long::longValue).sum();
    }

    public int uniqueItems(UUID playerId) {
        PlayerStats stats = players.get(playerId);
        return stats == null ? 0 : stats.items.size();
    }

    public long tierTotal(UUID playerId, Tier tier) {
        PlayerStats stats = players.get(playerId);
        return stats == null ? 0L : stats.byTier.getOrDefault(tier, 0L);
    }

    public int globalUniqueItems() { return firstFinders.size(); }
    /**
     * Returns a snapshot, so callers cannot change the ledger through it.
     */
    public Map<String, FirstDiscovery> firstFinders() { return Map.copyOf(firstFinders); }

    public static DiscoverySavedData load(CompoundTag root) {
        DiscoverySavedData data = new DiscoverySavedData();
        ListTag rolls = root.m_128437_("recorded_rolls", 10);
        for (int i = 0; i < rolls.size(); i++) {
            CompoundTag roll = rolls.m_128728_(i);
            if (roll.m_128403_("id")) data.recordedRolls.add(roll.m_128342_("id"));
        }
        ListTag firsts = root.m_128437_("first_finders", 10);
        for (int i = 0; i < firsts.size(); i++) {
            CompoundTag entry = firsts.m_128728_(i);
            // Entries lacking a player id or with a blank item key are skipped rather than stored
            // under an empty name.
            if (!entry.m_128403_("player") || entry.m_128461_("item").isBlank()) continue;
            // Tier.valueOf throws IllegalArgumentException for an unknown or empty tier name, and
            // the catch drops only that entry.
            try { data.firstFinders.put(entry.m_128461_("item"), new FirstDiscovery(entry.m_128342_("player"),
                entry.m_128461_("name"), Tier.valueOf(entry.m_128461_("tier")), entry.m_128461_("source"), entry.m_128461_("time")));
            } catch (IllegalArgumentException ignored) {}
        }
        ListTag playerList = root.m_128437_("players", 10);
        for (int i = 0; i < playerList.size(); i++) {
            CompoundTag entry = playerList.m_128728_(i);
            if (!entry.m_128403_("id")) continue;
            PlayerStats stats = new PlayerStats();
            ListTag items = entry.m_128437_("items", 8);
            for (int j = 0; j < items.size(); j++) stats.items.add(items.m_128778_(j));
            CompoundTag tiers = entry.m_128469_("tiers");
            // Every tier receives a count, clamped at zero so a negative stored value cannot
            // reduce totals.
            for (Tier tier : Tier.values()) stats.byTier.put(tier, Math.max(0L, tiers.m_128454_(tier.name())));
            // A later entry with the same player id replaces an earlier one.
            data.players.put(entry.m_128342_("id"), stats);
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schema_version", 1);
        ListTag rolls = new ListTag();
        for (UUID id : recordedRolls) { CompoundTag entry = new CompoundTag(); entry.m_128362_("id", id); rolls.add(entry); }
        root.m_128365_("recorded_rolls", rolls);
        ListTag firsts = new ListTag();
        firstFinders.forEach((item, first) -> { CompoundTag entry = new CompoundTag();
            entry.m_128359_("item", item); entry.m_128362_("player", first.playerId());
            entry.m_128359_("name", first.playerName()); entry.m_128359_("tier", first.tier().name());
            entry.m_128359_("source", first.source()); entry.m_128359_("time", first.time()); firsts.add(entry); });
        root.m_128365_("first_finders", firsts);
        ListTag playerList = new ListTag();
        players.forEach((id, stats) -> { CompoundTag entry = new CompoundTag(); entry.m_128362_("id", id);
            // Items are sorted so the written list has a stable order, even though the in-memory
            // HashSet has no order.
            ListTag items = new ListTag(); stats.items.stream().sorted().forEach(item -> items.add(StringTag.m_129297_(item)));
            entry.m_128365_("items", items); CompoundTag tiers = new CompoundTag();
            stats.byTier.forEach((tier, count) -> tiers.m_128356_(tier.name(), count)); entry.m_128365_("tiers", tiers);
            playerList.add(entry); });
        root.m_128365_("players", playerList);
        return root;
    }
}
