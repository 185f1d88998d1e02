// Stand-in for Minecraft's DiggerItem (written for this project): pickaxes, axes and the like.
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DiggerItem extends TieredItem {
    static final UUID BASE_ATTACK_DAMAGE_UUID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    private final float attackDamage;

    /**
     * attackSpeed is ignored, and the modifiers hold no attack-speed entry. Minecraft adds one
     * beside the damage modifier.
     */
    public DiggerItem(float attackDamage, float attackSpeed, Tier tier, Properties properties) {
        super(tier, properties);
        this.attackDamage = attackDamage + tier.m_6631_();
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return mainHandDamage(slot, attackDamage);
    }

    static Multimap<Attribute, AttributeModifier> mainHandDamage(EquipmentSlot slot, double damage) {
        Multimap<Attribute, AttributeModifier> modifiers = ArrayListMultimap.create();
        if (slot == EquipmentSlot.MAINHAND) {
            modifiers.put(Attributes.f_22281_, new AttributeModifier(BASE_ATTACK_DAMAGE_UUID, "Weapon modifier", damage,
                    AttributeModifier.Operation.ADDITION));
        }
        return modifiers;
    }
}
