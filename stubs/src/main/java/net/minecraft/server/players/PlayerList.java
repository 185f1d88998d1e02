// Stand-in for Minecraft's PlayerList (written for this project).
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    // A returning player is loaded from its saved file (position, level, inventory, health, game mode...).
    public void addPlayer(ServerPlayer player) {
        Path file = file(player);
        if (Files.exists(file)) {
            try {
                // The file is read without the game's data fixer, so older saves are not upgraded.
                player.m_20258_(NbtIo.m_128937_(file.toFile()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        server.m_129927_().m_11029_(player.m_36316_());
    }

    public void removePlayer(ServerPlayer player) {
        save(player);
        players.remove(player);
    }

    /**
     * Ops are kept only in memory here; the game stores them in ops.json with a permission level
     * for each entry.
     */
    public void m_11253_(GameProfile profile) { ops.add(profile.getId()); } // op
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); } // isOp

    public List<ServerPlayer> m_11314_() { return players; } // getPlayers

    public ServerPlayer m_11259_(UUID id) { // getPlayer
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void m_240416_(Component message, boolean overlay) { // broadcastSystemMessage
        for (ServerPlayer player : players) {
            if (overlay) player.m_5661_(message, true); else player.m_213846_(message);
        }
    }

    public void m_11270_(Packet<?> packet, ResourceKey<Level> dimension) { // broadcastAll in one dimension
        for (ServerPlayer player : players)
            if (player.m_9236_().m_46472_() == dimension && player.f_8906_ != null) player.f_8906_.m_9829_(packet);
    }

    public void m_11302_() { for (ServerPlayer player : players) save(player); } // saveAll

    private Path file(ServerPlayer player) { // playerdata/UUID.dat
        return server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
    }

    private void save(ServerPlayer player) {
        Path file = file(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
