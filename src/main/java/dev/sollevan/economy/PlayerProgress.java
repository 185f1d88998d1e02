/*
 * Keeps per-player progression in a ProgressState held by a SavedData subclass and looked up
 * through get under STORAGE_KEY: perk charges, the armed perk and per-grade crate pity counters.
 * Reads go straight to the state. Each mutator forwards to the state and then calls the inherited
 * m_77762_: grant, arm and consumeArmed call it only when the state reports a change, while disarm
 * and recordCrate always call it. load rebuilds the state from a list of per-player compound tags,
 * and m_7176_ writes the same layout back, so both must agree on the tag names id, charges, pity
 * and armed.
 */
package dev.sollevan.economy;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player progression state saved with the overworld: perk charges, the armed perk and crate
 * pity counts.
 */
public final class PlayerProgress extends SavedData {

    public static final String STORAGE_KEY = "sollevan_progress";
    /**
     * Written out as schema_version by m_7176_.
     */
    private static final int SCHEMA = 1;

    private final ProgressState state = new ProgressState();

    public static PlayerProgress get(MinecraftServer server) {
        // Passes load and the no-argument constructor together with STORAGE_KEY, and each path
        // yields an instance with its own ProgressState.
        return server.m_129783_().m_8895_()
                .m_164861_(PlayerProgress::load, PlayerProgress::new, STORAGE_KEY);
    }

    public int charges(UUID player, String perkId) { return state.charges(player, perkId); }

    public Set<String> owned(UUID player) { return state.owned(player); }

    public Optional<String> armed(UUID player) { return state.armed(player); }

    public int sinceHeadline(UUID player, String grade) { return state.sinceHeadline(player, grade); }

    /** Opens-since-last-headline at every grade the pity system tracks. */
    public Map<CrateTable.Grade, Integer> pity(UUID player) {
        Map<CrateTable.Grade, Integer> counts = new EnumMap<>(CrateTable.Grade.class);
        for (CrateTable.Grade grade : CrateTable.Grade.values()) {
            // Counts are looked up by grade.name(), the same key recordCrate stores. Renaming a
            // Grade constant therefore leaves earlier counts under the old name, where this lookup
            // no longer finds them.
            counts.put(grade, state.sinceHeadline(player, grade.name()));
        }
        return Map.copyOf(counts);
    }

    public boolean grant(UUID player, String perkId) {
        boolean granted = state.grant(player, perkId);
        if (granted) m_77762_();
        return granted;
    }

    public boolean arm(UUID player, String perkId) {
        boolean armed = state.arm(player, perkId);
        if (armed) m_77762_();
        return armed;
    }

    public Optional<String> consumeArmed(UUID player) {
        Optional<String> spent = state.consumeArmed(player);
        if (spent.isPresent()) m_77762_();
        return spent;
    }

    public void disarm(UUID player) {
        state.disarm(player);
        m_77762_();
    }

    public void recordCrate(UUID player, CrateTable.Grade grade, boolean headline) {
        state.recordCrate(player, grade.name(), headline);
        m_77762_();
    }

    public static PlayerProgress load(CompoundTag root) {
        PlayerProgress progress = new PlayerProgress();
        // 10 is the compound tag type
        ListTag players = root.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag entry = players.m_128728_(i);
            // Entries without an id are skipped, so a malformed entry drops only that player
            // instead of stopping the load.
            if (!entry.m_128403_("id")) continue;
            progress.state.restore(
                    entry.m_128342_("id"),
                    readCounts(entry.m_128469_("charges")),
                    entry.m_128461_("armed"),
                    readCounts(entry.m_128469_("pity")));
        }
        return progress;
    }

    private static Map<String, Integer> readCounts(CompoundTag tag) {
        // TreeMap sorts the keys, so counts reach restore in alphabetical key order whatever order
        // the tag holds them in.
        Map<String, Integer> counts = new TreeMap<>();
        for (String key : tag.m_128431_()) counts.put(key, tag.m_128451_(key));
        return counts;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schema_version", SCHEMA);
        ListTag players = new ListTag();
        for (UUID id : state.players()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", id);
            entry.m_128365_("charges", writeCounts(state.chargesOf(id)));
            entry.m_128365_("pity", writeCounts(state.pityOf(id)));
            // armed is written only when present, so a player with nothing armed has no armed key
            // in the saved entry.
            state.armed(id).ifPresent(perk -> entry.m_128359_("armed", perk));
            players.add(entry);
        }
        root.m_128365_("players", players);
        return root;
    }

    private static CompoundTag writeCounts(Map<String, Integer> counts) {
        CompoundTag tag = new CompoundTag();
        // Each map entry becomes an int tag named after its key, which is the layout readCounts
        // reads back.
        counts.forEach(tag::m_128405_);
        return tag;
    }
}
