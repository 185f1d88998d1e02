// Stand-in for Minecraft's PotionItem (written for this project): potions, splash and lingering potions.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }
}
