package dev.sollevan.loot;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rolled enchantments change an item's rarity, not only its numbers.
 * Each modifier adds power (or removes it, for curses) scaled by its level, and
 * the total moves the item's rarity bin: a mediocre weapon with the right
 * enchantments can pass the item above it, and a curse can drop a strong one.
 */
public final class RolledPower {
    public record Modifier(String id, int level) {
        public Modifier {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("A modifier needs an id");
            // Levels are clamped to 1..10, which is exactly the range the numeral switch covers.
            level = Math.max(1, Math.min(10, level));
        }
    }

    private RolledPower() {
    }

    /** Power of the first level of each known enchantment; curses are negative. */
    private static final Map<String, Double> PER_LEVEL = Map.ofEntries(
            Map.entry("minecraft:sharpness", 9.0),
            Map.entry("minecraft:smite", 5.0),
            Map.entry("minecraft:bane_of_arthropods", 4.0),
            Map.entry("minecraft:power", 8.0),
            Map.entry("minecraft:protection", 8.0),
            Map.entry("minecraft:projectile_protection", 4.0),
            Map.entry("minecraft:blast_protection", 4.0),
            Map.entry("minecraft:fire_protection", 4.0),
            Map.entry("minecraft:fire_aspect", 6.0),
            Map.entry("minecraft:knockback", 3.0),
            Map.entry("minecraft:punch", 4.0),
            Map.entry("minecraft:flame", 7.0),
            Map.entry("minecraft:looting", 3.0),
            Map.entry("minecraft:sweeping", 4.0),
            Map.entry("minecraft:unbreaking", 2.5),
            Map.entry("minecraft:mending", 8.0),
            Map.entry("minecraft:thorns", 5.0),
            Map.entry("minecraft:feather_falling", 3.0),
            Map.entry("minecraft:depth_strider", 2.0),
            Map.entry("minecraft:infinity", 12.0),
            Map.entry("minecraft:multishot", 8.0),
            Map.entry("minecraft:piercing", 5.0),
            Map.entry("minecraft:quick_charge", 6.0),
            Map.entry("minecraft:loyalty", 4.0),
            Map.entry("minecraft:channeling", 8.0),
            Map.entry("minecraft:riptide", 6.0),
            Map.entry("minecraft:impaling", 7.0),
            Map.entry("minecraft:efficiency", 1.0),
            Map.entry("minecraft:fortune", 1.0),
            Map.entry("minecraft:silk_touch", 1.0),
            Map.entry("minecraft:respiration", 2.0),
            Map.entry("minecraft:aqua_affinity", 1.0),
            Map.entry("minecraft:soul_speed", 2.0),
            Map.entry("minecraft:swift_sneak", 1.0),
            Map.entry("minecraft:binding_curse", -14.0),
            Map.entry("minecraft:vanishing_curse", -18.0));

    /** Values used for enchantments missing from the table. */
    public static final double GENERIC_PER_LEVEL = 5.0;
    public static final double UNKNOWN_CURSE = -12.0;

    /**
     * Base score above which modifier bonuses are scaled up by sqrt(score / pivot);
     * the scale never drops below 1.
     */
    public static final double SCALE_PIVOT = 60.0;

    /** Most tiers a roll may move an item up or down. */
    public static final int MAX_SHIFT = 2;

    public static double bonus(Modifier modifier) {
        // Lookup is case-insensitive; unknown ids containing "curse" get the curse default, others
        // the generic value.
        String id = modifier.id().toLowerCase(Locale.ROOT);
        double perLevel = PER_LEVEL.getOrDefault(id,
                id.contains("curse") ? UNKNOWN_CURSE : GENERIC_PER_LEVEL);
        double total = 0;
        // Each further level adds less: level n is worth perLevel / sqrt(n).
        for (int level = 1; level <= modifier.level(); level++) total += perLevel / Math.sqrt(level);
        return total;
    }

    public static double effectiveScore(double baseScore, List<Modifier> modifiers) {
        // Example: base 240 gives scale 2; any base at or below 60 gives 1. Curses are scaled too,
        // so they cost strong items more.
        double scale = Math.max(1.0, Math.sqrt(Math.max(0, baseScore) / SCALE_PIVOT));
        double total = baseScore;
        for (var modifier : modifiers) total += bonus(modifier) * scale;
        return Math.max(0, total);
    }

    public static Tier tier(PowerTiers tiers, String family, double baseScore, List<Modifier> modifiers) {
        Tier base = tiers.memberTier(family, baseScore);
        Tier actual = tiers.scoreTier(effectiveScore(baseScore, modifiers));
        // The move is measured from the member tier and capped, so a roll that would lift an item
        // three tiers lifts it two.
        int shift = Math.max(-MAX_SHIFT, Math.min(MAX_SHIFT, actual.ordinal() - base.ordinal()));
        int ordinal = Math.max(Tier.COMMON.ordinal(), Math.min(Tier.CHAOS.ordinal(), base.ordinal() + shift));
        return Tier.values()[ordinal];
    }

    /** Whole-tier shift from the roll: positive moves up, negative moves down. */
    public static int shift(PowerTiers tiers, String family, double baseScore, List<Modifier> modifiers) {
        // Returns the capped shift, never the raw score difference.
        return tier(tiers, family, baseScore, modifiers).ordinal() - tiers.memberTier(family, baseScore).ordinal();
    }

    /** A tooltip summary: the rarity shift and every modifier with its level. */
    public static String describe(int shift, List<Modifier> modifiers) {
        // No modifiers means no text, even for a nonzero shift.
        if (modifiers.isEmpty()) return "";
        var text = new StringBuilder(shift == 0 ? "Rolled"
                : shift > 0 ? "Rolled +" + shift + " rarity" : "Rolled " + shift + " rarity");
        text.append(" (");
        for (int index = 0; index < modifiers.size(); index++) {
            if (index > 0) text.append(", ");
            var modifier = modifiers.get(index);
            String name = modifier.id().contains(":")
                    ? modifier.id().substring(modifier.id().indexOf(':') + 1) : modifier.id();
            text.append(title(name.replace('_', ' '))).append(' ').append(roman(modifier.level()));
        }
        return text.append(')').toString();
    }

    private static String title(String words) {
        var out = new StringBuilder(words.length());
        boolean start = true;
        for (char letter : words.toCharArray()) {
            out.append(start ? Character.toUpperCase(letter) : letter);
            // Capitalises the first letter and every letter after a space; other letters keep
            // their case.
            start = letter == ' ';
        }
        return out.toString();
    }

    private static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            default -> "X";
        };
    }
}
