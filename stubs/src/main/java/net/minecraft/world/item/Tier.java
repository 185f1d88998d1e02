// Stand-in for Minecraft's Tier (written for this project): a tool material.
package net.minecraft.world.item;

public interface Tier {
    int m_6609_(); // getUses

    float m_6631_(); // getAttackDamageBonus
}
