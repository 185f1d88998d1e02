// Stand-in for Minecraft's Tiers (written for this project): the vanilla tool materials, with their uses and damage bonus.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD(59, 0), STONE(131, 1), IRON(250, 2), DIAMOND(1561, 3), GOLD(32, 0), NETHERITE(2031, 4);

    private final int uses;
    private final float damage;

    Tiers(int uses, float damage) {
        this.uses = uses;
        this.damage = damage;
    }

    public int m_6609_() {
        return uses;
    }

    public float m_6631_() {
        return damage;
    }
}
