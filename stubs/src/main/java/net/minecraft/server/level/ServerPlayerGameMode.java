// Stand-in for Minecraft's ServerPlayerGameMode (written for this project).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { }

    public GameType m_9290_() { return gameMode; } // getGameModeForPlayer

    public boolean m_143473_(GameType type) { // changeGameModeForPlayer: false when already in that mode
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }
}
