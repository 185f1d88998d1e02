// Stand-in for Minecraft's AbstractClientPlayer (written for this project).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin, not at the level's shared spawn as in Minecraft.
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }
}
