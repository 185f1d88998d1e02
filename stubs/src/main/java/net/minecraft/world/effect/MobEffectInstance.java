// Stand-in for Minecraft's MobEffectInstance (written for this project): effect, duration, amplifier and flags.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { // getEffect
        return effect;
    }

    public int m_19557_() { // getDuration
        return duration;
    }

    public int m_19564_() { // getAmplifier
        return amplifier;
    }

    public boolean m_19571_() { // isAmbient
        return ambient;
    }

    // One tick passes; false once the effect has run out (the ticking entity removes it then).
    public boolean tickDown() {
        // A duration of -1 counts as run out here, while the game treats it as infinite and never
        // counts it down.
        if (duration > 0) duration--;
        return duration > 0;
    }

    public CompoundTag m_19555_(CompoundTag tag) { // save
        tag.m_128359_("forge:id", String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(effect)));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) { // load; null when the effect is unknown
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(tag.m_128461_("forge:id")));
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"), tag.m_128471_("Ambient"),
                !tag.m_128441_("ShowParticles") || tag.m_128471_("ShowParticles"), !tag.m_128441_("ShowIcon") || tag.m_128471_("ShowIcon"));
    }

    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
