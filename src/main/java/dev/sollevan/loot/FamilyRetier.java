package dev.sollevan.loot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class FamilyRetier {
    public record Entry(String key, String itemId, double score, String reason, Tier tier) {}
    public record Result(Map<String, Tier> tiers,
                         Map<String, String> families,
                         PowerTiers powerTiers,
                         List<String> notes,
                         // Entries dropped by the family caps; they are left to Random Blocks.
                         Set<String> dropped) {
        public Result(Map<String, Tier> tiers, Map<String, String> families,
                      PowerTiers powerTiers, List<String> notes) {
            this(tiers, families, powerTiers, notes, Set.of());
        }
    }

    // Reasons marking food, elixirs, potions, books, scrolls and totems. A family made
    // only of such entries is held at CONSUMABLE_CEILING instead of competing on power.
    private static final Set<String> CONSUMABLE_REASONS = Set.of(
            "combat_food", "combat_elixir", "initialized_potion_variant",
            "initialized_enchanted_book", "irons_factory_single_use_spell_scroll",
            "sollevan_native_consumable_totem", "moretotems_native_consumable_totem",
            "artifacts_native_consumable_chorus_totem");
    // The one ceiling shared by every consumable family.
    public static final Tier CONSUMABLE_CEILING = Tier.EPIC;
    // Entries one family may keep in a single tier; the rest move one tier down.
    public static final int MAX_FAMILY_ENTRIES_PER_TIER = 2;

    public static final int MAX_FAMILY_ENTRIES = 6;

    /**
     * How many entries a non-set family may keep. The survivors are picked evenly
     * across the family's strength; the rest are dropped.
     */
    public static final int MAX_VARIANT_ENTRIES = 12;

    private FamilyRetier() {}

    /**
     * Retiers entries by family power, keeps pinned entries at their tier, thins
     * crowded families per tier and caps oversized families.
     */
    public static Result retier(Collection<Entry> entries, Set<String> pinned) {
        Map<String, String> families = new TreeMap<>();
        Map<String, Double> power = new HashMap<>();
        Map<String, Tier> ceilings = new HashMap<>();
        // A family is consumable only when NONE of its members is gear.
        Set<String> realGear = new HashSet<>();
        for (Entry entry : entries) {
            String family = ItemFamily.of(entry.itemId());
            families.put(entry.key(), family);
            power.merge(family, entry.score(), Math::max);
            if (isConsumable(entry.reason())) ceilings.putIfAbsent(family, CONSUMABLE_CEILING);
            else realGear.add(family);
        }
        ceilings.keySet().removeAll(realGear);
        PowerTiers powerTiers = new PowerTiers(power, ceilings, Map.of());

        Map<String, Tier> tiers = new TreeMap<>();
        Map<Tier, Integer> moved = new EnumMap<>(Tier.class);
        for (Entry entry : entries) {
            String family = families.get(entry.key());
            Tier tier = pinned.contains(entry.key())
                    ? entry.tier() : powerTiers.memberTier(family, entry.score());
            tiers.put(entry.key(), tier);
            if (tier != entry.tier()) moved.merge(tier, 1, Integer::sum);
        }
        Map<String, Integer> demoted = spreadCrowdedFamilies(entries, families, tiers, pinned);
        Set<String> dropped = capFamilies(entries, families, pinned);
        List<String> notes = new ArrayList<>();
        notes.add("Family tiering: " + power.size() + " families across " + entries.size() + " entries");
        notes.add("Crowded families thinned to " + MAX_FAMILY_ENTRIES_PER_TIER + " per tier: "
                + demoted.values().stream().mapToInt(Integer::intValue).sum()
                + " entries moved down " + demoted);
        notes.add("Gear lines capped at " + MAX_FAMILY_ENTRIES + " chest entries and variant items at "
                + MAX_VARIANT_ENTRIES + ": " + dropped.size() + " entries left to Random Blocks");
        notes.add("Families per tier: " + powerTiers.counts());
        notes.add("Consumable families capped at " + CONSUMABLE_CEILING + ": " + ceilings.size());
        notes.add("Pinned entries kept their tier: " + pinned.size());
        notes.add("Entries re-tiered: " + moved.values().stream().mapToInt(Integer::intValue).sum() + " " + moved);
        notes.add(biggestFamilies(families, tiers));
        // Immutable copies; none of them shares state with the working maps.
        return new Result(Map.copyOf(tiers), Map.copyOf(families),
                powerTiers, List.copyOf(notes), Set.copyOf(dropped));
    }

    /**
     * The family caps. A set keeps every pinned entry plus its strongest others up
     * to MAX_FAMILY_ENTRIES; any other family above MAX_VARIANT_ENTRIES keeps
     * entries spread evenly across its strength. Returns the dropped keys.
     */
    private static Set<String> capFamilies(Collection<Entry> entries,
                                           Map<String, String> families,
                                           Set<String> pinned) {
        Map<String, List<Entry>> byFamily = new TreeMap<>();
        for (Entry entry : entries) byFamily.computeIfAbsent(families.get(entry.key()),
                ignored -> new ArrayList<>()).add(entry);
        Set<String> dropped = new TreeSet<>();
        Comparator<Entry> strongestFirst = Comparator
                .comparingDouble(Entry::score).reversed().thenComparing(Entry::key);
        for (Map.Entry<String, List<Entry>> family : byFamily.entrySet()) {
            List<Entry> members = family.getValue();
            if (ItemFamily.isSet(family.getKey())) {
                if (members.size() <= MAX_FAMILY_ENTRIES) continue;
                List<Entry> loose = new ArrayList<>();
                int kept = 0;
                for (Entry member : members) {
                    if (pinned.contains(member.key())) kept++;
                    else loose.add(member);
                }
                loose.sort(strongestFirst);
                for (Entry member : loose) {
                    if (kept < MAX_FAMILY_ENTRIES) kept++;
                    else dropped.add(member.key());
                }
                continue;
            }
            // Non-set families keep evenly spaced representatives from strongest to weakest.
            if (members.size() <= MAX_VARIANT_ENTRIES) continue;
            members.sort(strongestFirst);
            Set<String> kept = new HashSet<>();
            for (int seat = 0; seat < MAX_VARIANT_ENTRIES; seat++) {
                kept.add(members.get(seat * (members.size() - 1) / (MAX_VARIANT_ENTRIES - 1)).key());
            }
            for (Entry member : members) if (!kept.contains(member.key())) dropped.add(member.key());
        }
        return dropped;
    }

    /**
     * Keeps per-tier pool composition bounded. Returns, per tier, how many
     * entries were pushed down.
     */
    private static Map<String, Integer> spreadCrowdedFamilies(Collection<Entry> entries,
                                                              Map<String, String> families,
                                                              Map<String, Tier> tiers,
                                                              Set<String> pinned) {
        Map<String, Double> scores = new HashMap<>();
        for (Entry entry : entries) scores.put(entry.key(), entry.score());
        Map<String, Integer> demoted = new TreeMap<>();
        Tier[] order = Tier.values();
        // Highest tier first, so entries pushed one tier down are counted again there.
        for (int index = order.length - 1; index >= 1; index--) {
            Tier tier = order[index];
            Map<String, List<String>> byFamily = new TreeMap<>();
            for (String key : tiers.keySet()) {
                if (tiers.get(key) == tier && !pinned.contains(key)) {
                    byFamily.computeIfAbsent(families.get(key), ignored -> new ArrayList<>()).add(key);
                }
            }
            for (List<String> members : byFamily.values()) {
                if (members.size() <= MAX_FAMILY_ENTRIES_PER_TIER) continue;
                // Strongest keep the tier, ties broken by key; the overflow drops one tier.
                members.sort(Comparator.<String>comparingDouble(key -> scores.getOrDefault(key, 0D)).reversed()
                        .thenComparing(Comparator.<String>naturalOrder()));
                for (String surplus : members.subList(MAX_FAMILY_ENTRIES_PER_TIER, members.size())) {
                    tiers.put(surplus, order[index - 1]);
                    demoted.merge(tier.name(), 1, Integer::sum);
                }
            }
        }
        return demoted;
    }

    /** Mining tools and ammunition stay out of combat pools. */
    public static boolean combatPoolExcluded(String itemId) {
        return ItemFamily.isMiningTool(itemId) || isAmmunition(itemId);
    }

    public static boolean isAmmunition(String itemId) {
        if (itemId == null) return false;
        String path = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        return path.equals("arrow") || path.endsWith("_arrow") || path.endsWith("_arrows")
                || path.endsWith("_bolt") || path.endsWith("_bolts")
                || path.equals("bolt") || path.equals("bolts");
    }

    private static boolean isConsumable(String reason) {
        if (reason == null) return false;
        String value = reason.toLowerCase(Locale.ROOT);
        for (String consumable : CONSUMABLE_REASONS) if (value.contains(consumable)) return true;
        return false;
    }

    private static String biggestFamilies(Map<String, String> families, Map<String, Tier> tiers) {
        Map<String, Integer> topTierCounts = new HashMap<>();
        families.forEach((key, family) -> {
            Tier tier = tiers.get(key);
            if (tier != null && tier.ordinal() >= Tier.LEGENDARY.ordinal()) {
                topTierCounts.merge(family, 1, Integer::sum);
            }
        });
        return "Largest families at LEGENDARY+: " + topTierCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5).map(e -> ItemFamily.display(e.getKey()) + " x" + e.getValue()).toList();
    }

}
