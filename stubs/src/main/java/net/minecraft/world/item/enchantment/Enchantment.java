// Stand-in for Minecraft's Enchantment (written for this project).
package net.minecraft.world.item.enchantment;

/**
 * Vanilla subclasses override max level and flag methods; this stub takes them as constructor
 * values.
 */
public class Enchantment {
    private final Rarity rarity;
    private final int maxLevel;
    private final boolean curse, treasure, discoverable;

    protected Enchantment(Rarity rarity, int maxLevel, boolean curse, boolean treasure, boolean discoverable) {
        this.rarity = rarity;
        this.maxLevel = maxLevel;
        this.curse = curse;
        this.treasure = treasure;
        this.discoverable = discoverable;
    }

    public Rarity m_44699_() { // getRarity
        return rarity;
    }

    public int m_6586_() { // getMaxLevel
        return maxLevel;
    }

    public boolean m_6589_() { // isCurse
        return curse;
    }

    public boolean m_6591_() { // isTreasureOnly
        return treasure;
    }

    public boolean m_6592_() { // isDiscoverable
        return discoverable;
    }

    public enum Rarity {
        COMMON, UNCOMMON, RARE, VERY_RARE
    }
}
