// Stand-in for Minecraft's PacketListener (written for this project).
package net.minecraft.network;

public interface PacketListener {
}
