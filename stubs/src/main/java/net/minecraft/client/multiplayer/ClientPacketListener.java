// Stand-in for Minecraft's ClientPacketListener (written for this project).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final List<String> sentCommands = new ArrayList<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection m_104910_() { return connection; } // getConnection

    // sendCommand: recorded, since the stand-in has no server to send it to
    public void m_246623_(String command) { sentCommands.add(command); }

    public List<String> sentCommands() { return List.copyOf(sentCommands); }
}
