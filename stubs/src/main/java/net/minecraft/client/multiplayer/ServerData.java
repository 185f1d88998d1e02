// Stand-in for Minecraft's ServerData (written for this project).
package net.minecraft.client.multiplayer;

public class ServerData {
    /**
     * Holds no server status or ping, unlike Minecraft's ServerData.
     */
    private final String name;
    private final String ip;
    private final boolean lan;

    public ServerData(String name, String ip, boolean lan) {
        this.name = name;
        this.ip = ip;
        this.lan = lan;
    }

    @Override public String toString() { return name + " (" + ip + (lan ? ", LAN" : "") + ")"; }
}
