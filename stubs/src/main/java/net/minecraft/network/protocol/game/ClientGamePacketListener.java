// Stand-in for Minecraft's ClientGamePacketListener (written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
