// Stand-in for Minecraft's SoundManager (written for this project).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

// Sound does nothing in the stand-in.
public class SoundManager {
    public void m_120367_(SoundInstance sound) {} // play
}
