// Stand-in for Minecraft's BowItem (written for this project).
package net.minecraft.world.item;

import java.util.function.Predicate;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> m_6437_() {
        return ARROW_ONLY;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }
}
