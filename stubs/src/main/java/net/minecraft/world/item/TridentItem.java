// Stand-in for Minecraft's TridentItem (written for this project).
package net.minecraft.world.item;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * No use or releaseUsing override, unlike Minecraft's throwing trident.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return DiggerItem.mainHandDamage(slot, 8.0);
    }
}
