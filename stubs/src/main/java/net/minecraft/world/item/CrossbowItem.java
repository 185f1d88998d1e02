// Stand-in for Minecraft's CrossbowItem (written for this project): shoots arrows or firework rockets.
package net.minecraft.world.item;

import java.util.function.Predicate;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> m_6437_() {
        return ARROW_ONLY.or(stack -> stack.m_150930_(Items.f_42688_));
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
