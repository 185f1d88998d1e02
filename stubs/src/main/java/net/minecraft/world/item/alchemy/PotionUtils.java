// Stand-in for Minecraft's PotionUtils (written for this project): a stack's potion lives in its "Potion" tag.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class PotionUtils {
    private static final Potion EMPTY = new Potion(); // vanilla's minecraft:empty, which the project never names

    private PotionUtils() {
    }

    public static Potion m_43579_(ItemStack stack) { // getPotion
        CompoundTag tag = stack.m_41783_();
        Potion potion = tag == null ? null : ForgeRegistries.POTIONS.getValue(ResourceLocation.m_135820_(tag.m_128461_("Potion")));
        return potion == null ? EMPTY : potion;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) { // setPotion
        ResourceLocation id = ForgeRegistries.POTIONS.getKey(potion);
        if (id == null) stack.m_41784_().m_128473_("Potion");
        else stack.m_41784_().m_128359_("Potion", id.toString());
        return stack;
    }
}
