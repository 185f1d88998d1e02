// Stand-in for Minecraft's Connection (written for this project).
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class Connection {
    public final List<Packet<?>> sent = new ArrayList<>(); // every packet sent, oldest first

    public void m_129512_(Packet<?> packet) { // send
        sent.add(packet);
    }
}
