// Stand-in for Minecraft's LocalPlayer (written for this project).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_; // connection
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    // Harness hook: what the server's game-mode packet tells the client.
    public void setGameMode(GameType type) { gameMode = type; }

    /**
     * Reads only setGameMode, unlike Minecraft, which reads the player info game mode.
     */
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; } // isSpectator
}
