// Stand-in for Minecraft's MinecraftServer (written for this project).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.storage.loot.LootDataManager;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache;
    private final PackRepository packRepository = new PackRepository();
    private final ResourceManager resourceManager = new ResourceManager();
    private final LootDataManager lootData = new LootDataManager();
    private final WorldData worldData = new WorldData();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registries = new RegistryAccess(Map.of( // the data-pack registries: none are loaded, so they are empty
            Registries.f_256944_, new Registry<>(Registries.f_256944_, null),
            Registries.f_256998_, new Registry<>(Registries.f_256998_, null)));
    private final Thread serverThread = Thread.currentThread();
    private Commands commands;
    private int tickCount;
    private boolean pvp = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.profileCache = new GameProfileCache(worldFolder.resolveSibling("usercache.json"));
        // Only the overworld is created here, and other dimensions exist only once addLevel is
        // called, whereas Minecraft creates a level for every dimension the world defines.
        addLevel(Level.f_46428_);
    }

    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); } // getLevel
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    public Iterable<ServerLevel> m_129785_() { return levels.values(); } // getAllLevels
    public PlayerList m_6846_() { return playerList; }
    public GameProfileCache m_129927_() { return profileCache; }
    public PackRepository m_129891_() { return packRepository; }
    public ResourceManager m_177941_() { return resourceManager; }
    public LootDataManager m_278653_() { return lootData; }
    public WorldData m_129910_() { return worldData; } // getWorldData
    public GameRules m_129900_() { return gameRules; } // getGameRules
    public RegistryAccess m_206579_() { return registries; } // registryAccess
    public int m_129921_() { return tickCount; } // getTickCount
    public int m_7416_() { return playerList.m_11314_().size(); } // getPlayerCount
    public boolean m_18695_() { return Thread.currentThread() == serverThread; } // isSameThread
    public boolean m_129799_() { return pvp; } // isPvpAllowed
    public void m_129997_(boolean allowed) { pvp = allowed; } // setPvpAllowed
    /**
     * Every operator gets level 4 here, whereas Minecraft returns the permission level stored in
     * that operator's entry.
     */
    public int m_129944_(GameProfile profile) { return playerList.m_11303_(profile) ? 4 : 0; } // getProfilePermissions
    public boolean m_129792_() { return false; } // isSingleplayer: this stand-in is a dedicated server
    public boolean m_7779_(GameProfile profile) { return false; } // isSingleplayerOwner
    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()).normalize(); } // getWorldPath

    public Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    public void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    public void save() {
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) {
            level.m_8895_().m_78151_();
            level.saveBlocks();
        }
    }
}
