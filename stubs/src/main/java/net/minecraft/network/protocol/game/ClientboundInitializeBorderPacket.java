// Stand-in for Minecraft's ClientboundInitializeBorderPacket (written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.network.protocol.Packet;

/**
 * Keeps only the centre and size; Minecraft's packet also carries lerp and warning fields.
 */
public record ClientboundInitializeBorderPacket(double centerX, double centerZ, double size) implements Packet<ClientGamePacketListener> {
    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this(border.m_6347_(), border.m_6345_(), border.m_61959_());
    }
}
