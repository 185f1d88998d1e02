// Stand-in for Minecraft's SimpleSoundInstance (written for this project).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Holder<SoundEvent> sound;
    private final float pitch;

    private SimpleSoundInstance(Holder<SoundEvent> sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    // forUI
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) { return new SimpleSoundInstance(sound, pitch); }
}
