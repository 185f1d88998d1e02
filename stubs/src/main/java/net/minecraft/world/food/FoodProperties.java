// Stand-in for Minecraft's FoodProperties (written for this project).
package net.minecraft.world.food;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final int nutrition;
    private final List<Pair<MobEffectInstance, Float>> effects;

    // effects: each effect with the chance it is applied on eating
    public FoodProperties(int nutrition, List<Pair<MobEffectInstance, Float>> effects) {
        this.nutrition = nutrition;
        this.effects = List.copyOf(effects);
    }

    public int m_38744_() { // getNutrition
        return nutrition;
    }

    public List<Pair<MobEffectInstance, Float>> m_38749_() { // getEffects
        return effects;
    }
}
