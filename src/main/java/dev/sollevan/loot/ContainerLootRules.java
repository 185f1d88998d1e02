package dev.sollevan.loot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Per-container loot limits: no item twice, one item per armor slot, and at most
 * {@link #MAX_PER_FAMILY} items of a set family.
 */
public final class ContainerLootRules {
    public static final int MAX_PER_FAMILY = 2;
    public static final int REROLLS = 6;

    private final Map<String, Integer> familyCounts = new HashMap<>();
    private final Set<String> armorSlots = new HashSet<>();
    private final Set<String> items = new HashSet<>();
    private int rejected;

    public boolean allows(String itemId) { return allows(itemId, itemId); }

    /** Blank item IDs are always allowed; the variant key is not used by these checks. */
    public boolean allows(String variantKey, String itemId) {
        if (itemId == null || itemId.isBlank()) return true;
        String id = itemId.toLowerCase(Locale.ROOT);
        if (items.contains(id)) return false;
        String slot = ItemFamily.armorSlot(id);
        if (slot != null && armorSlots.contains(slot)) return false;
        String family = ItemFamily.of(id);
        return !ItemFamily.isSet(family) || familyCounts.getOrDefault(family, 0) < MAX_PER_FAMILY;
    }

    public void take(String itemId) { take(itemId, itemId); }

    public void take(String variantKey, String itemId) {
        if (itemId == null || itemId.isBlank()) return;
        String id = itemId.toLowerCase(Locale.ROOT);
        items.add(id);
        String slot = ItemFamily.armorSlot(id);
        if (slot != null) armorSlots.add(slot);
        familyCounts.merge(ItemFamily.of(id), 1, Integer::sum);
    }

    /** Takes the item if allowed; otherwise counts one rejected roll. */
    public boolean accept(String itemId) { return accept(itemId, itemId); }

    public boolean accept(String variantKey, String itemId) {
        if (!allows(variantKey, itemId)) { rejected++; return false; }
        take(variantKey, itemId); return true;
    }
    public int size() { return items.size(); }
    public int rejectedRolls() { return rejected; }
    public Set<String> filledArmorSlots() { return Set.copyOf(armorSlots); }
    public int countOf(String family) { return familyCounts.getOrDefault(family, 0); }
}
