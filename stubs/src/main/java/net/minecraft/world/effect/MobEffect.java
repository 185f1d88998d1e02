// Stand-in for Minecraft's MobEffect (written for this project).
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category) {
        this.category = category;
    }

    public MobEffectCategory m_19483_() { // getCategory
        return category;
    }

    public Component m_19482_() { // getDisplayName
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        // Slashes in the path are kept here; the game turns them into dots.
        return Component.m_237115_(id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_());
    }

    public String toString() {
        return String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(this));
    }
}
