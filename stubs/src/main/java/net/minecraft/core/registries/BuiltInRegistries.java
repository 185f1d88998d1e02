// Stand-in for Minecraft's BuiltInRegistries (written for this project).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class BuiltInRegistries {
    /**
     * The only registry in this stub; Minecraft has many.
     */
    public static final Registry<SoundEvent> f_256894_ = new Registry<>( // SOUND_EVENT
            ResourceKey.m_135788_(new ResourceLocation("sound_event")), "net.minecraft.sounds.SoundEvents");

    private BuiltInRegistries() {
    }
}
