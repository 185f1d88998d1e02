package dev.sollevan.loot;

/**
 * Loot rarity tiers. The declaration order is the rarity order, from the
 * most common tier to the rarest.
 */
public enum Tier {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY,
    MYTHIC,
    CHAOS;
}
