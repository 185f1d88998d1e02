// Stand-in for Minecraft's ClientboundGameEventPacket (written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type f_132155_ = new Type(2, "stop_raining");
    public static final Type f_132160_ = new Type(7, "rain_level_change");
    public static final Type f_132161_ = new Type(8, "thunder_level_change");

    /**
     * Minecraft's Type holds only its id; the name here is extra.
     */
    public record Type(int id, String name) {
    }
}
