/*
 * Holds the host's current HostSettings and a name-sorted map of custom presets in memory,
 * mirrored to a JSON file whose root has a "settings" object and a "presets" object. open makes
 * the path absolute and loads it through reload, while inMemory has no file, so reload and write
 * do nothing there. Each change builds the next state, writes it, and assigns the fields only
 * after the write returns, so a failed write leaves memory unchanged. Built-in presets sit in one
 * static map that custom names may never shadow or delete.
 */
package dev.sollevan.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** The host's current settings and named presets, saved as JSON in the world folder. */
public final class HostSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, HostSettings> BUILT_IN = builtIns();

    private final Path file;
    private HostSettings settings = HostSettings.defaults();
    /**
     * Never changed in place: each change builds a new TreeMap copy, which keeps custom keys
     * sorted by name.
     */
    private Map<String, HostSettings> custom = Map.of();

    private HostSettingsStore(Path file) { this.file = file; }

    public static HostSettingsStore open(Path file) throws IOException {
        // An absolute path gives write a non-null parent for createDirectories, even when the
        // caller passes a bare name such as host.json.
        HostSettingsStore store = new HostSettingsStore(file.toAbsolutePath().normalize());
        store.reload();
        return store;
    }

    public static HostSettingsStore inMemory() {
        return new HostSettingsStore(null);
    }

    public static boolean isBuiltIn(String name) {
        return BUILT_IN.containsKey(name);
    }

    public HostSettings settings() {
        return settings;
    }

    public void set(HostSettings next) throws IOException {
        if (next == null) throw new IllegalArgumentException("Host settings are missing.");
        write(next, custom);
        settings = next;
    }

    public boolean isPersistent() {
        return file != null;
    }

    public void reload() throws IOException {
        if (file == null) return;
        // A missing file is not an error; it resets both fields, so any custom presets held in
        // memory are dropped.
        if (!Files.exists(file)) {
            settings = HostSettings.defaults();
            custom = Map.of();
            return;
        }
        try {
            // A malformed file, a non-object root or a bad preset throws a RuntimeException, which
            // is rethrown as an IOException; the fields are assigned only after the whole file has
            // parsed, so a failed reload keeps the previous state.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            HostSettings loaded = root.has("settings") ? read(root.getAsJsonObject("settings")) : HostSettings.defaults();
            TreeMap<String, HostSettings> presets = new TreeMap<>();
            if (root.has("presets")) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("presets").entrySet()) {
                    // Names from the file pass the same check as new names, so a stored preset
                    // called classic, or one named 2fast, makes the whole file invalid.
                    presets.put(customName(entry.getKey()), read(entry.getValue().getAsJsonObject()));
                }
            }
            settings = loaded;
            custom = Collections.unmodifiableMap(presets);
        } catch (RuntimeException error) {
            throw new IOException("Host settings file " + file + " is invalid: " + error.getMessage(), error);
        }
    }

    /** Built-in presets first, then the custom ones by name. */
    public Map<String, HostSettings> presets() {
        // Copying BUILT_IN keeps its insertion order (classic, quickplay, duos, mayhem, speedrun),
        // and putAll then appends the custom presets in name order.
        LinkedHashMap<String, HostSettings> all = new LinkedHashMap<>(BUILT_IN);
        all.putAll(custom);
        return Collections.unmodifiableMap(all);
    }

    public HostSettings preset(String name) {
        HostSettings preset = BUILT_IN.containsKey(name) ? BUILT_IN.get(name) : custom.get(name);
        if (preset == null) {
            throw new IllegalArgumentException("Unknown preset '" + name + "'. Available: "
                    + String.join(", ", presets().keySet()));
        }
        return preset;
    }

    public void savePreset(String name) throws IOException {
        TreeMap<String, HostSettings> next = new TreeMap<>(custom);
        // This stores the current settings under the name and overwrites a custom preset of the
        // same name.
        next.put(customName(name), settings);
        write(settings, next);
        custom = Collections.unmodifiableMap(next);
    }

    public void deletePreset(String name) throws IOException {
        if (isBuiltIn(name)) throw new IllegalArgumentException("Built-in preset '" + name + "' cannot be deleted.");
        if (!custom.containsKey(name)) throw new IllegalArgumentException("No custom preset named '" + name + "'.");
        TreeMap<String, HostSettings> next = new TreeMap<>(custom);
        next.remove(name);
        write(settings, next);
        custom = Collections.unmodifiableMap(next);
    }

    private static String customName(String name) {
        // For example, night_2 passes, while 2night, Night or a 25-character name are rejected.
        if (name == null || !name.matches("[a-z][a-z0-9_]{0,23}")) {
            throw new IllegalArgumentException(
                    "Preset names use 1-24 lowercase letters, numbers or underscores and start with a letter.");
        }
        if (isBuiltIn(name)) throw new IllegalArgumentException("Built-in preset '" + name + "' cannot be replaced.");
        return name;
    }

    private static HostSettings read(JsonObject fields) {
        // Each field starts from the defaults and is applied by key, so missing keys keep their
        // default values; a field whose value is an object makes getAsString throw.
        HostSettings result = HostSettings.defaults();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            result = result.withValue(field.getKey(), field.getValue().getAsString());
        }
        return result;
    }

    private void write(HostSettings next, Map<String, HostSettings> presets) throws IOException {
        if (file == null) return;
        LinkedHashMap<String, Object> document = new LinkedHashMap<>();
        document.put("settings", next.fields());
        LinkedHashMap<String, Object> stored = new LinkedHashMap<>();
        presets.forEach((name, preset) -> stored.put(name, preset.fields()));
        document.put("presets", stored);
        Files.createDirectories(file.getParent());
        // The temporary file sits in the target's directory, so the move stays on one file system,
        // which ATOMIC_MOVE needs; a reader sees either the old file or the whole new one.
        Path temporary = Files.createTempFile(file.getParent(), ".host-settings-", ".tmp");
        try {
            Files.writeString(temporary, GSON.toJson(document) + "\n", StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; it removes
            // the leftover only when the write or move failed.
            Files.deleteIfExists(temporary);
        }
    }

    private static Map<String, HostSettings> builtIns() {
        HostSettings base = HostSettings.defaults();
        LinkedHashMap<String, HostSettings> presets = new LinkedHashMap<>();
        presets.put("classic", base);
        presets.put("quickplay", base.withValue("loot", "20").withValue("battle", "5").withValue("countdown", "5"));
        presets.put("duos", base.withValue("teams", "2"));
        presets.put("mayhem", base.withValue("mode", "chaos").withValue("mutator", "random").withValue("lootboost", "3")
                .withValue("dropinterval", "2").withValue("damage", "250"));
        presets.put("speedrun", base.withValue("loot", "10").withValue("battle", "5").withValue("countdown", "5")
                .withValue("radius", "32").withValue("lootboost", "2").withValue("dropinterval", "2"));
        return Collections.unmodifiableMap(presets);
    }
}
