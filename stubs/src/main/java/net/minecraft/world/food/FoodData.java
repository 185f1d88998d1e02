// Stand-in for Minecraft's FoodData (written for this project): a player's hunger, saturation and exhaustion.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int m_38702_() { // getFoodLevel
        return foodLevel;
    }

    public void m_38705_(int level) { // setFoodLevel
        foodLevel = level;
    }

    public float m_38722_() { // getSaturationLevel
        return saturationLevel;
    }

    public void m_38717_(float level) { // setSaturation
        saturationLevel = level;
    }

    public void m_150378_(float level) { // setExhaustion
        exhaustionLevel = level;
    }

    public void m_38715_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128425_("foodLevel", 99)) {
            foodLevel = tag.m_128451_("foodLevel");
            saturationLevel = tag.m_128457_("foodSaturationLevel");
            exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    /**
     * No food tick timer is written or read, unlike Minecraft, which saves and loads that timer
     * with these three values.
     */
    public void m_38719_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
}
