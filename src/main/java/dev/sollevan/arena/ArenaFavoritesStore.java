/*
 * Keeps a bounded library of starred arena blueprints, each shared by 1 to 256 player UUIDs, in
 * memory and optionally in a pretty-printed JSON file. Every change builds a full replacement map,
 * writes it to disk through a temporary file and an atomic rename, and only then swaps it in, so a
 * failed write leaves the previous state visible. Loading validates the file strictly, rejecting
 * unknown or missing fields, duplicates, oversize input and non-integral numbers, and reports any
 * such failure as an IOException. The instance methods that read or change entries synchronize on
 * the store, so readers and writers are serialized.
 */
package dev.sollevan.arena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.ArenaLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Durable rollback-before-visibility store for player battlefield stars. */
public final class ArenaFavoritesStore {
    /**
     * Caps distinct recipes. favorite throws only when adding a new ID, so starring an existing
     * recipe still works at the limit, and read rejects files holding more.
     */
    public static final int MAX_FAVORITES = 128;
    /**
     * 1 MiB (1,048,576 bytes) bounds both the serialized output in write and the input read
     * accepts.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().create();

    /**
     * Validated on every construction, so favorite, remove and read all get the same checks: the
     * ID must equal the blueprint's own ID, the name is checked and stripped, and owners become an
     * insertion-ordered unmodifiable set of 1 to 256 players.
     */
    public record Entry(String id, String name, ArenaBlueprint blueprint,
                        Set<UUID> starredBy) {
        public Entry {
            if (!blueprint.id().equals(id)) {
                throw new IllegalArgumentException(
                        "Favorite recipe ID does not match its content.");
            }
            name = ArenaFavoritesStore.validName(name);
            // Copying first collapses duplicates silently, so the size check counts distinct
            // owners; read rejects duplicates itself before reaching here.
            starredBy = Collections.unmodifiableSet(
                    new LinkedHashSet<>(starredBy));
            if (starredBy.isEmpty() || starredBy.size() > 256) {
                throw new IllegalArgumentException("Invalid favorite owners.");
            }
        }
    }

    private final Path path;
    /**
     * Replaced as a whole by commit and never mutated in place, so the copies handed out by
     * entries stay consistent.
     */
    private Map<String, Entry> entries = Map.of();

    private ArenaFavoritesStore(Path path) { this.path = path; }

    /**
     * With no path, write returns immediately and nothing is persisted.
     */
    public static ArenaFavoritesStore inMemory() {
        return new ArenaFavoritesStore(null);
    }

    public static ArenaFavoritesStore open(Path file) throws IOException {
        ArenaFavoritesStore store = new ArenaFavoritesStore(
                file.toAbsolutePath().normalize());
        // A missing file is created at once with an empty favorites array, so an unwritable
        // location fails here rather than on the first favorite.
        if (Files.exists(store.path)) store.entries = read(store.path);
        else store.write(Map.of());
        return store;
    }

    public synchronized List<Entry> entries() {
        return List.copyOf(entries.values());
    }

    public synchronized Entry find(String id) { return entries.get(id); }

    public synchronized Entry favorite(
            UUID player, ArenaBlueprint blueprint, String name) throws IOException {
        if (player == null || blueprint == null) {
            throw new IllegalArgumentException(
                    "Favorite player and recipe are required.");
        }
        Entry old = entries.get(blueprint.id());
        // Starring twice is a no-op that returns the existing entry without writing.
        if (old != null && old.starredBy().contains(player)) return old;
        if (old == null && entries.size() >= MAX_FAVORITES) {
            throw new IllegalArgumentException(
                    "Favorite library is full. Remove a favorite first.");
        }
        LinkedHashSet<UUID> owners = new LinkedHashSet<>(
                old == null ? Set.of() : old.starredBy());
        owners.add(player);
        // An existing recipe keeps its first name, so the name argument only matters for new
        // entries; the Entry constructor enforces the 256-owner limit, throwing before anything is
        // written.
        Entry next = new Entry(blueprint.id(),
                old == null ? name : old.name(), blueprint, owners);
        // Works on a copy so a failing commit leaves entries untouched.
        LinkedHashMap<String, Entry> replacement = new LinkedHashMap<>(entries);
        replacement.put(next.id(), next);
        commit(replacement);
        return next;
    }

    public synchronized boolean remove(UUID player, String id) throws IOException {
        Entry old = entries.get(id);
        // Returns false both for an unknown ID and for a player who never starred it; nothing is
        // written then.
        if (old == null || !old.starredBy().contains(player)) return false;
        LinkedHashMap<String, Entry> replacement = new LinkedHashMap<>(entries);
        LinkedHashSet<UUID> owners = new LinkedHashSet<>(old.starredBy());
        owners.remove(player);
        // Removing the last owner deletes the recipe, freeing a slot toward MAX_FAVORITES.
        if (owners.isEmpty()) replacement.remove(id);
        else replacement.put(id, new Entry(id, old.name(),
                old.blueprint(), owners));
        commit(replacement);
        return true;
    }

    private void commit(Map<String, Entry> replacement) throws IOException {
        // Disk first, memory second: if write throws, the exception propagates before the
        // assignment and callers keep seeing the old map.
        write(replacement);
        entries = Collections.unmodifiableMap(new LinkedHashMap<>(replacement));
    }

    private void write(Map<String, Entry> values) throws IOException {
        if (path == null) return;
        JsonObject document = new JsonObject();
        document.addProperty("schemaVersion", 1);
        JsonArray array = new JsonArray();
        for (Entry entry : values.values()) array.add(entry(entry));
        document.add("favorites", array);
        byte[] bytes = (GSON.toJson(document) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        // Checked before touching the file system, so an oversize library leaves the existing file
        // intact.
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Favorite library is too large.");
        }
        Files.createDirectories(path.getParent());
        // Creating the temporary file in the target's directory keeps it on the same file system,
        // which an atomic move requires.
        Path temporary = Files.createTempFile(
                path.getParent(), ".arena-favorites-", ".tmp");
        boolean committed = false;
        try {
            try (FileChannel channel = FileChannel.open(
                    temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Flushes content and metadata to storage before the rename makes the file visible
                // under the real name.
                channel.force(true);
            }
            Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            committed = true;
        } finally {
            // Any failure while writing or moving deletes the temporary file; after a successful
            // move it no longer exists under that name.
            if (!committed) Files.deleteIfExists(temporary);
        }
    }

    /**
     * Converts one entry into the flat object read expects, with spawn pads as [x, y, z] arrays.
     */
    private static JsonObject entry(Entry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("id", entry.id());
        object.addProperty("name", entry.name());
        ArenaBlueprint blueprint = entry.blueprint();
        object.addProperty("generatorVersion", blueprint.generatorVersion());
        object.addProperty("kind", blueprint.kind().id());
        object.addProperty("seed", blueprint.seed());
        object.addProperty("radius", blueprint.radius());
        JsonArray spawns = new JsonArray();
        for (ArenaLayout.Point point : blueprint.spawnPads()) {
            JsonArray coordinates = new JsonArray();
            coordinates.add(point.x());
            coordinates.add(point.y());
            coordinates.add(point.z());
            spawns.add(coordinates);
        }
        object.add("spawnPads", spawns);
        JsonArray owners = new JsonArray();
        // Owners are sorted by their string form so output is stable regardless of starring order;
        // read restores them in that sorted order.
        entry.starredBy().stream().map(UUID::toString).sorted()
                .forEach(owners::add);
        object.add("starredBy", owners);
        return object;
    }

    private static Map<String, Entry> read(Path file) throws IOException {
        try (InputStream stream = Files.newInputStream(file)) {
            // Reading one byte past the limit tells an exactly 1 MiB file from a larger one
            // without loading the rest.
            byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) {
                throw new IOException("Favorite library exceeds 1 MiB.");
            }
            JsonObject root = JsonParser.parseString(
                    new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // The key set must match exactly, so an extra or missing top-level field is rejected,
            // as is any version other than 1.
            if (!root.keySet().equals(Set.of("schemaVersion", "favorites"))
                    || integer(root, "schemaVersion") != 1) {
                throw new IllegalArgumentException(
                        "Unsupported favorite library schema.");
            }
            JsonArray stored = root.getAsJsonArray("favorites");
            if (stored.size() > MAX_FAVORITES) {
                throw new IllegalArgumentException(
                        "Too many saved battlefields.");
            }
            LinkedHashMap<String, Entry> loaded = new LinkedHashMap<>();
            for (JsonElement element : stored) {
                JsonObject object = element.getAsJsonObject();
                // Same exact-match rule per entry: these eight fields, no more and no fewer.
                if (!object.keySet().equals(Set.of("id", "name",
                        "generatorVersion", "kind", "seed", "radius",
                        "spawnPads", "starredBy"))) {
                    throw new IllegalArgumentException(
                            "Invalid favorite fields.");
                }
                List<ArenaLayout.Point> spawns = new ArrayList<>();
                JsonArray encodedSpawns = object.getAsJsonArray("spawnPads");
                if (encodedSpawns.size() > 64) {
                    throw new IllegalArgumentException("Too many spawn pads.");
                }
                for (JsonElement spawn : encodedSpawns) {
                    JsonArray point = spawn.getAsJsonArray();
                    if (point.size() != 3) {
                        throw new IllegalArgumentException(
                                "Invalid spawn coordinates.");
                    }
                    // intValueExact rejects fractions and out-of-range values, e.g. 1.5 or
                    // 3000000000, instead of truncating them.
                    spawns.add(new ArenaLayout.Point(
                            point.get(0).getAsBigDecimal().intValueExact(),
                            point.get(1).getAsBigDecimal().intValueExact(),
                            point.get(2).getAsBigDecimal().intValueExact()));
                }
                ArenaBlueprint blueprint = new ArenaBlueprint(
                        integer(object, "generatorVersion"),
                        ArenaKind.parse(object.get("kind").getAsString()),
                        object.get("seed").getAsBigDecimal().longValueExact(),
                        integer(object, "radius"), spawns);
                LinkedHashSet<UUID> owners = new LinkedHashSet<>();
                JsonArray encodedOwners = object.getAsJsonArray("starredBy");
                if (encodedOwners.size() > 256) {
                    throw new IllegalArgumentException(
                            "Too many favorite owners.");
                }
                for (JsonElement owner : encodedOwners) {
                    // Unlike the Entry constructor, which would merge them, a repeated UUID here
                    // marks the file as malformed.
                    if (!owners.add(UUID.fromString(owner.getAsString()))) {
                        throw new IllegalArgumentException(
                                "Duplicate favorite owner.");
                    }
                }
                Entry entry = new Entry(object.get("id").getAsString(),
                        object.get("name").getAsString(), blueprint, owners);
                // Without this check a duplicate ID would silently overwrite the earlier entry.
                if (loaded.put(entry.id(), entry) != null) {
                    throw new IllegalArgumentException(
                            "Duplicate favorite recipe.");
                }
            }
            return Collections.unmodifiableMap(loaded);
        } catch (RuntimeException error) {
            throw new IOException("Favorite library was rejected: "
                    + error.getMessage(), error);
        }
    }

    /**
     * A missing key fails through the null that get returns, and a non-integral value fails in
     * intValueExact; read turns both into an IOException.
     */
    private static int integer(JsonObject object, String key) {
        return object.get(key).getAsBigDecimal().intValueExact();
    }

    private static String validName(String name) {
        // Length is measured in UTF-16 units before stripping, so surrounding spaces count toward
        // 48; control characters and the section sign are refused outright.
        if (name == null || name.isBlank() || name.length() > 48
                || name.chars().anyMatch(character ->
                Character.isISOControl(character) || character == '\u00A7')) {
            throw new IllegalArgumentException(
                    "Favorite names must be 1–48 printable characters.");
        }
        // The stored name is the stripped form, e.g. "  Pit  " becomes "Pit".
        return name.strip();
    }
}
