// Stand-in for Minecraft's ClientboundSetExperiencePacket (written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) implements Packet<ClientGamePacketListener> {
}
