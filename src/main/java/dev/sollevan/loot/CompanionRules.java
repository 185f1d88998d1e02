package dev.sollevan.loot;

import java.util.Locale;
import java.util.Map;

/** Companion items handed out alongside prizes that need a block to be placed on. */
public final class CompanionRules {
    private static final Map<String, String> PLACEMENT = Map.of("minecraft:end_crystal", "minecraft:obsidian");

    private CompanionRules() {}

    public static String placementCompanion(String itemId, boolean placementAllowed) {
        if (!placementAllowed || itemId == null) return null;
        int variant = itemId.indexOf('@');
        String id = (variant > 0 ? itemId.substring(0, variant) : itemId).toLowerCase(Locale.ROOT);
        return PLACEMENT.get(id);
    }

    /** Number of companion items for a prize, capped at one stack of 64. */
    public static int placementCompanionCount(String itemId, int count, boolean placementAllowed) {
        return placementCompanion(itemId, placementAllowed) == null ? 0 : Math.min(Math.max(0, count), 64);
    }

    public static boolean isPlacementCompanion(String itemId) {
        return itemId != null && PLACEMENT.containsValue(itemId.toLowerCase(Locale.ROOT));
    }
}
