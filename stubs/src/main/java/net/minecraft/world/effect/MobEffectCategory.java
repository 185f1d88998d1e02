// Stand-in for Minecraft's MobEffectCategory (written for this project).
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
