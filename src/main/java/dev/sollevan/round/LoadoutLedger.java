/*
 * Persists each player's recent loadout history as world saved data. get fetches or creates the
 * instance under STORAGE_KEY, and record and forget change the in-memory history and then call
 * m_77762_. m_7176_ writes the history as a players list, which load reads back. Each round is
 * stored as one compound holding its id, finish time, kills, outcome, optional killer and a
 * slot-to-item string map.
 */
package dev.sollevan.round;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class LoadoutLedger extends SavedData {
    public static final String STORAGE_KEY = "sollevan_loadouts";
    private static final int SCHEMA = 1;
    private final LoadoutHistory history = new LoadoutHistory();

    public static LoadoutLedger get(MinecraftServer server) {
        // Passes load as the reader and the no-argument constructor as the factory, under the name
        // STORAGE_KEY.
        return server.m_129783_().m_8895_().m_164861_(LoadoutLedger::load, LoadoutLedger::new, STORAGE_KEY);
    }

    /**
     * Changes made directly through this history skip the m_77762_ call that record and forget
     * make.
     */
    public LoadoutHistory history() { return history; }
    public void record(UUID player, LoadoutHistory.Loadout loadout) { history.record(player,loadout); m_77762_(); }
    public void forget(UUID player) { history.forget(player); m_77762_(); }

    public static LoadoutLedger load(CompoundTag root) {
        LoadoutLedger ledger = new LoadoutLedger();
        ListTag players = root.m_128437_("players", 10);
        for (int index = 0; index < players.size(); index++) {
            CompoundTag entry = players.m_128728_(index);
            // A failure drops only the rest of this player's entry: rounds replayed before it stay
            // recorded, and other players still load.
            try {
                UUID player = entry.m_128342_("player");
                ListTag rounds = entry.m_128437_("rounds", 10);
                // Stored newest-first; replay oldest-first through the history.
                for (int round = rounds.size() - 1; round >= 0; round--) ledger.history.record(player, readLoadout(rounds.m_128728_(round)));
            } catch (RuntimeException unreadable) {
                LogUtils.getLogger().warn("Dropping an unreadable loadout history: {}", unreadable.getMessage());
            }
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schema_version", SCHEMA);
        ListTag players = new ListTag();
        // At most LoadoutHistory.KEPT_PER_PLAYER rounds are written per player, and a player whose
        // list is empty gets no entry.
        for (UUID player : history.players()) {
            List<LoadoutHistory.Loadout> rounds = history.recent(player, LoadoutHistory.KEPT_PER_PLAYER);
            if (rounds.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", player);
            ListTag written = new ListTag();
            // Rounds are written in the order recent returns them, and load walks that list from
            // the end.
            for (LoadoutHistory.Loadout loadout : rounds) written.add(writeLoadout(loadout));
            entry.m_128365_("rounds", written);
            players.add(entry);
        }
        root.m_128365_("players", players);
        return root;
    }

    private static CompoundTag writeLoadout(LoadoutHistory.Loadout loadout) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("round", loadout.roundId());
        tag.m_128356_("at", loadout.finishedAtMillis());
        tag.m_128405_("kills", loadout.kills());
        tag.m_128359_("outcome", loadout.outcome());
        // A null or blank killer leaves the key out, and readLoadout turns the missing key back
        // into null, so a blank killer becomes null after a reload.
        if (loadout.killedBy() != null && !loadout.killedBy().isBlank()) tag.m_128359_("killed_by", loadout.killedBy());
        CompoundTag items = new CompoundTag();
        // Each slot name becomes a key of the items compound, with the item string as its value.
        loadout.items().forEach(items::m_128359_);
        tag.m_128365_("items", items);
        return tag;
    }

    private static LoadoutHistory.Loadout readLoadout(CompoundTag tag) {
        CompoundTag items = tag.m_128469_("items");
        Map<String, String> worn = new HashMap<>();
        // Copies every key of the items compound back into a fresh map.
        for (String slot : items.m_128431_()) worn.put(slot, items.m_128461_(slot));
        return new LoadoutHistory.Loadout(tag.m_128461_("round"),tag.m_128454_("at"),worn,
                tag.m_128451_("kills"),tag.m_128461_("outcome"),
                tag.m_128425_("killed_by",8)?tag.m_128461_("killed_by"):null);
    }
}
