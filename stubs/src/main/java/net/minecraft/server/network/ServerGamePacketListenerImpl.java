// Stand-in for Minecraft's ServerGamePacketListenerImpl (written for this project).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    public final Connection f_9742_; // connection
    public ServerPlayer f_9743_; // player

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        f_9742_ = connection;
        f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet<?> packet) { // send
        f_9742_.m_129512_(packet);
    }
}
