// Stand-in for Minecraft's SoundInstance (written for this project).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
