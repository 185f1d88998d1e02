/*
 * Keeps a crash-recovery journal on disk for round sessions: the next fresh region index, one
 * player snapshot per UUID awaiting restore, and an optional clock memento. Each mutating method
 * changes in-memory state and then calls flush, which rewrites the whole journal. capture,
 * restoreClock and acknowledgeSavedRestore undo their in-memory change if flush throws, so memory
 * does not run ahead of disk for them. The constructor loads an existing journal, and it throws
 * IOException on a bad or incomplete file rather than starting empty.
 */
package dev.sollevan.round;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;

/** Durable player and clock mutations owned by one round session. */
public final class RoundSessionJournal {
    /**
     * Journal path; flush also writes a sibling with ".writing" appended before moving it over
     * this path.
     */
    private final Path file;
    /**
     * Insertion order is kept, so flush writes players in the order they were added.
     */
    private final Map<UUID, VanillaPlayerSnapshot> pending = new LinkedHashMap<>();
    private long nextRegion;
    /**
     * Null means no clock recovery is pending; recordClock refuses to run while this is set.
     */
    private CompoundTag clock;

    public RoundSessionJournal(Path file) throws IOException {
        this.file = file;
        // A missing file gives a fresh journal: counter 0, no players, no clock.
        if (!Files.exists(file)) {
            return;
        }

        CompoundTag root = NbtIo.m_128937_(file.toFile());
        // Tag type 4 is long, 10 is compound.
        if (root.m_128451_("Schema") != 1 || !root.m_128425_("NextRegion", 4)
                || !root.m_128425_("Players", 10)) {
            throw new IOException("Unknown or incomplete round recovery journal. Preserve it and restore a backup.");
        }

        nextRegion = root.m_128454_("NextRegion");
        if (root.m_128425_("Clock", 10)) {
            clock = root.m_128469_("Clock").m_6426_();
        }
        // The accepted range includes CAPACITY itself, so a fully used counter still loads.
        if (nextRegion < 0L || nextRegion > RegionAllocation.CAPACITY) {
            throw new IOException("Invalid fresh-region counter.");
        }

        CompoundTag players = root.m_128469_("Players");
        // A malformed UUID key or snapshot becomes an IOException, and nothing is written back, so
        // the file stays as found.
        try {
            for (String id : players.m_128431_()) {
                pending.put(UUID.fromString(id), VanillaPlayerSnapshot.load(players.m_128469_(id)));
            }
        } catch (RuntimeException exception) {
            throw new IOException("Invalid player recovery snapshot; journal left untouched.", exception);
        }
    }

    public static RoundSessionJournal open(MinecraftServer server) throws IOException {
        return new RoundSessionJournal(server.m_129843_(LevelResource.f_78182_).resolve("data/sollevan_sessions.dat"));
    }

    public RegionAllocation.Region allocate() throws IOException {
        // The region for the current counter is returned only after the advanced counter is
        // flushed, so a restart never hands out the same index again. For example, counter 3
        // yields region 3 and the file stores 4.
        RegionAllocation.Region region = RegionAllocation.forIndex(nextRegion);
        nextRegion++;
        flush();
        return region;
    }

    public void capture(ServerPlayer player) throws IOException {
        UUID id = player.m_20148_();
        // A second capture for the same UUID would overwrite a snapshot that has not been restored
        // yet, so it is rejected.
        if (pending.containsKey(id)) {
            throw new IOException("Player has a pending recovery: " + player.m_36316_().getName());
        }
        pending.put(id, VanillaPlayerSnapshot.capture(player));
        try {
            flush();
        } catch (IOException exception) {
            pending.remove(id);
            throw exception;
        }
    }

    public VanillaPlayerSnapshot get(UUID player) {
        return pending.get(player);
    }

    public boolean contains(UUID player) {
        return pending.containsKey(player);
    }

    public Set<UUID> pendingPlayers() {
        // A copy, so callers can iterate while acknowledgeSavedRestore removes entries.
        return Set.copyOf(pending.keySet());
    }

    public void recordClock(MinecraftServer server) throws IOException {
        if (clock != null) {
            throw new IOException("The previous night mutator still needs recovery.");
        }
        ServerLevel overworld = server.m_129783_();
        // Stores the "Day" and "Game" values and the rule flag as "Cycle", so restoreClock can
        // rebuild the clock later.
        CompoundTag memento = new CompoundTag();
        memento.m_128356_("Day", overworld.m_46468_());
        memento.m_128356_("Game", overworld.m_46467_());
        memento.m_128379_("Cycle", overworld.m_46469_().m_46207_(GameRules.f_46140_));
        clock = memento;
        flush();
    }

    public void restoreClock(MinecraftServer server) throws IOException {
        if (clock == null) {
            return;
        }
        ServerLevel overworld = server.m_129783_();
        // When Cycle was on, the game time that passed is added back. For example, Day 1000, Game
        // 5000 and a current game time of 5600 give 1600. Max clamps to 0 if the game time is now
        // lower. When Cycle was off, Day is restored exactly.
        long elapsed = clock.m_128471_("Cycle")
                ? Math.max(0L, overworld.m_46467_() - clock.m_128454_("Game"))
                : 0L;
        overworld.m_8615_(clock.m_128454_("Day") + elapsed);
        CompoundTag oldClock = clock;
        clock = null;
        try {
            flush();
        } catch (IOException exception) {
            clock = oldClock;
            throw exception;
        }
    }

    /** Reads the player file owned by the level save, not the stale in-memory player object. */
    public boolean acknowledgeSavedRestore(MinecraftServer server, ServerPlayer player) throws IOException {
        // Returns true when nothing is pending. Returns false when the saved player file is absent
        // or its ForgeData fails the snapshot's marker check. Only a passing check removes the
        // entry and persists the removal.
        VanillaPlayerSnapshot snapshot = pending.get(player.m_20148_());
        if (snapshot == null) {
            return true;
        }
        Path playerFile = server.m_129843_(LevelResource.f_78176_)
                .resolve(player.m_20148_() + ".dat");
        if (!Files.exists(playerFile)) {
            return false;
        }
        CompoundTag saved = NbtIo.m_128937_(playerFile.toFile());
        if (!snapshot.restoredMarker(saved.m_128469_("ForgeData"))) {
            return false;
        }
        pending.remove(player.m_20148_());
        try {
            flush();
        } catch (IOException exception) {
            pending.put(player.m_20148_(), snapshot);
            throw exception;
        }
        return true;
    }

    public void flush() throws IOException {
        // The whole journal is rebuilt from memory on every call, and the clock is copied so later
        // changes to the field cannot alter it.
        CompoundTag root = new CompoundTag();
        root.m_128405_("Schema", 1);
        root.m_128356_("NextRegion", nextRegion);
        CompoundTag players = new CompoundTag();
        pending.forEach((id, snapshot) -> players.m_128365_(id.toString(), snapshot.save()));
        root.m_128365_("Players", players);
        if (clock != null) {
            root.m_128365_("Clock", clock.m_6426_());
        }

        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".writing");
        NbtIo.m_128944_(root, temporary.toFile());
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
            // Forces the data and metadata of the temporary file to disk before the rename, so the
            // move cannot expose a partly written file.
            channel.force(true);
        }
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            // Falls back to a plain replace when the file system cannot move atomically.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
