// Stand-in for Minecraft's GameProfileCache (written for this project).
// Kept in usercache.json (a list of {uuid, name}) so names of players who joined before a restart are still known.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Path file;

    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement entry : new Gson().fromJson(Files.readString(file), JsonArray.class)) {
                JsonObject profile = entry.getAsJsonObject();
                UUID id = UUID.fromString(profile.get("uuid").getAsString());
                byId.put(id, new GameProfile(id, profile.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException unreadable) {
            byId.clear();
        }
    }

    public void m_11029_(GameProfile profile) { // add
        byId.put(profile.getId(), profile);
        JsonArray entries = new JsonArray();
        for (GameProfile known : byId.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", known.getName());
            entry.addProperty("uuid", known.getId().toString());
            entries.add(entry);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, entries.toString());
        } catch (IOException ignored) {
            // The cache is only a convenience; a failed write loses nothing the game needs.
        }
    }

    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); } // get
}
