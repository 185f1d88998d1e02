// Stand-in for Minecraft's GameProfileCache (written for this project).
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new HashMap<>();

    public void m_11029_(GameProfile profile) { byId.put(profile.getId(), profile); } // add
    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); } // get
}
