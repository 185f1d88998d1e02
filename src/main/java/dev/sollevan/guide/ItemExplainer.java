package dev.sollevan.guide;

import dev.sollevan.loot.CompanionRules;
import dev.sollevan.loot.ItemFamily;
import dev.sollevan.loot.Tier;
import dev.sollevan.round.BattleBans;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plain-language explanations of loot items: their role, their power
 * relative to a reference score, an optional note and a battle warning.
 */
public final class ItemExplainer {

    /** Source reason to readable role. */
    private static final Map<String, String> ROLE_BY_REASON = Map.ofEntries(
            Map.entry("combat_food", "Food"),
            Map.entry("combat_elixir", "Elixir"),
            Map.entry("combat_utility", "Utility"),
            Map.entry("combat_attributes", "Trinket"),
            Map.entry("initialized_potion_variant", "Potion"),
            Map.entry("initialized_enchanted_book", "Enchanted book"),
            Map.entry("irons_factory_single_use_spell_scroll",
                    "Spell scroll (one use)"),
            Map.entry("irons_factory_learned_accessible_spellbook", "Spellbook"),
            Map.entry("draconic_api_charged_modular_equipment",
                    "Modular gear (charged)"),
            Map.entry("sollevan_native_consumable_totem",
                    "Totem (one use)"),
            Map.entry("moretotems_native_consumable_totem",
                    "Totem (one use, with a twist)"),
            Map.entry("artifacts_native_consumable_chorus_totem",
                    "Totem (one use)"),
            Map.entry("palladium_registered_suit", "Hero gear"),
            Map.entry("palladium_registered_soundwave_gauntlets", "Hero gear"),
            Map.entry("curated_anchor", "Staple"));

    /**
     * Name lexicon in priority order: first hit wins, so compound names
     * must precede their generic tail.
     */
    private static final List<Map.Entry<String, String>> WEAPON_WORDS = List.of(
            Map.entry("repeating_crossbow", "Crossbow"),
            Map.entry("heavy_crossbow", "Crossbow"),
            Map.entry("hand_crossbow", "Crossbow"),
            Map.entry("crossbow", "Crossbow"),
            Map.entry("throwing_knife", "Thrown weapon"),
            Map.entry("throwing_axe", "Thrown weapon"),
            Map.entry("tomahawk", "Thrown weapon"),
            Map.entry("boomerang", "Thrown weapon"),
            Map.entry("javelin", "Thrown weapon"),
            Map.entry("chakram", "Thrown weapon"),
            Map.entry("greatsword", "Two-handed sword"),
            Map.entry("claymore", "Two-handed sword"),
            Map.entry("longsword", "Sword"),
            Map.entry("shortsword", "Sword"),
            Map.entry("broadsword", "Sword"),
            Map.entry("cutlass", "Sword"),
            Map.entry("katana", "Sword"),
            Map.entry("saber", "Sword"),
            Map.entry("sabre", "Sword"),
            Map.entry("rapier", "Sword"),
            Map.entry("twinblade", "Sword"),
            Map.entry("sword", "Sword"),
            Map.entry("blade", "Sword"),
            Map.entry("battle_hammer", "Hammer"),
            Map.entry("greathammer", "Hammer"),
            Map.entry("warhammer", "Hammer"),
            Map.entry("flanged_mace", "Mace"),
            Map.entry("hammer", "Hammer"),
            Map.entry("battle_axe", "Axe"),
            Map.entry("battleaxe", "Axe"),
            Map.entry("greataxe", "Axe"),
            Map.entry("axe", "Axe"),
            Map.entry("mace", "Mace"),
            Map.entry("club", "Club"),
            Map.entry("halberd", "Polearm"),
            Map.entry("glaive", "Polearm"),
            Map.entry("warglaive", "Polearm"),
            Map.entry("spear", "Polearm"),
            Map.entry("pike", "Polearm"),
            Map.entry("lance", "Polearm"),
            Map.entry("trident", "Trident"),
            Map.entry("scythe", "Scythe"),
            Map.entry("sickle", "Scythe"),
            Map.entry("quarterstaff", "Staff"),
            Map.entry("staff", "Staff"),
            Map.entry("wand", "Wand"),
            Map.entry("greatbow", "Bow"),
            Map.entry("shortbow", "Bow"),
            Map.entry("longbow", "Bow"),
            Map.entry("bow", "Bow"),
            Map.entry("shield", "Shield"),
            Map.entry("ring", "Ring"), Map.entry("dagger", "Dagger"),
            Map.entry("knife", "Dagger"), Map.entry("sai", "Dagger"),
            Map.entry("machete", "Sword"), Map.entry("slapper", "Club"),
            Map.entry("targe", "Shield"), Map.entry("buckler", "Shield"),
            Map.entry("dart_shooter", "Ranged"),
            Map.entry("slingshot", "Ranged"),
            Map.entry("blowgun", "Ranged"),
            Map.entry("cestus", "Gloves"), Map.entry("knuckles", "Gloves"),
            Map.entry("scepter", "Wand"), Map.entry("sceptre", "Wand"),
            Map.entry("rod", "Wand"), Map.entry("pendant", "Trinket"),
            Map.entry("amulet", "Trinket"),
            Map.entry("necklace", "Trinket"),
            Map.entry("talisman", "Trinket"),
            Map.entry("charm", "Trinket"),
            Map.entry("medallion", "Trinket"),
            Map.entry("belt", "Trinket"),
            Map.entry("cape", "Cape"), Map.entry("cloak", "Cape"),
            Map.entry("elytra", "Cape"),
            Map.entry("backpack", "Storage"),
            Map.entry("pouch", "Storage"), Map.entry("quiver", "Storage"));

    private static final Map<String, String> ARMOR_WORDS = Map.of(
            "helmet", "Helmet", "chestplate", "Chestplate",
            "leggings", "Leggings", "boots", "Boots", "gloves", "Gloves");

    private ItemExplainer() {}

    /**
     * The parts, each already phrased. Empty parts are omitted from
     * {@link #lines()} so callers can join with their own separator.
     *
     * @param role    tier word and kind, e.g. "Sword" with the tier in front
     * @param power   "Power N% of the best — verdict" (empty when unknown)
     * @param note    a short remark about the item (empty when none)
     * @param warning "Taken off you for the final battle" (empty when none)
     */
    public record Explanation(String role, String power,
            String note, String warning) {
        public List<String> lines() {
            List<String> lines = new ArrayList<>();
            if (role != null && !role.isBlank()) {
                lines.add(role);
            }
            if (power != null && !power.isBlank()) {
                lines.add(power);
            }
            if (note != null && !note.isBlank()) {
                lines.add(note);
            }
            if (warning != null && !warning.isBlank()) {
                lines.add(warning);
            }
            return List.copyOf(lines);
        }
    }

    /** Composes all four explanation parts. */
    public static Explanation explain(String itemId, Tier tier,
            double score, String reason, double reference,
            BattleBans bans) {
        String role = role(itemId, reason, tier);
        String power = power(score, reference, tier);
        String note = note(itemId, reason);
        String warning = warning(itemId, bans);
        return new Explanation(role, power, note, warning);
    }

    // -- Role ---------------------------------------------------------

    /** The tier word, then the item's kind. */
    public static String role(String itemId, String reason, Tier tier) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        String tierWord = tier == null ? "" : tier.name().charAt(0)
                + tier.name().substring(1).toLowerCase(Locale.ROOT);
        String kind = kind(id, reason);
        return tierWord.isBlank() ? kind : tierWord + " \u00b7 " + kind;
    }

    private static String kind(String id, String reason) {
        // Mining tools get their own explanation before any name matching.
        if (ItemFamily.isMiningTool(id)) {
            return "Mining tool \u2014 Random Blocks only, never in a combat chest";
        }
        String slot = ItemFamily.armorSlot(id);
        if (slot != null) {
            return ARMOR_WORDS.getOrDefault(slot, "Armour");
        }
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1)
                : id;
        int variant = path.indexOf('@');
        if (variant > 0) {
            path = path.substring(0, variant);
        }
        for (Map.Entry<String, String> word : WEAPON_WORDS) {
            if (containsWord(path, word.getKey())) {
                return word.getValue();
            }
        }
        String byReason = reason == null ? null : ROLE_BY_REASON.get(reason);
        if (byReason != null) {
            return byReason;
        }
        if (reason != null && reason.startsWith("equipment")) {
            return "Gear";
        }
        return "Loot";
    }

    /**
     * True when {@code word} occurs in {@code path} after the start, a
     * {@code _} or a letter, and is followed by the end or a {@code _}.
     */
    private static boolean containsWord(String path, String word) {
        for (int at = path.indexOf(word); at >= 0; at = path.indexOf(word, at + 1)) {
            boolean startOk = at == 0 || path.charAt(at - 1) == '_'
                    || Character.isLetter(path.charAt(at - 1));
            int after = at + word.length();
            boolean endOk = after == path.length()
                    || path.charAt(after) == '_';
            if (startOk && endOk) {
                return true;
            }
        }
        return false;
    }

    // -- Power --------------------------------------------------------

    /**
     * "Power N% of the best — verdict". Empty when the score or the
     * reference is not a positive finite number.
     */
    public static String power(double score, double reference, Tier tier) {
        if (score <= 0 || reference <= 0
                || !Double.isFinite(score) || !Double.isFinite(reference)) {
            return "";
        }
        int percent = (int) Math.round(score / reference * 100);
        // Low-tier items far below the best are called filler.
        if (tier != null && tier.ordinal() <= Tier.COMMON.ordinal()
                && percent < 10) {
            return "Filler \u2014 keep looking";
        }
        String verdict = percent >= 95 ? "top-end for this pack"
                : percent >= 70 ? "strong"
                : percent >= 45 ? "decent"
                : percent >= 20 ? "starter gear"
                : "weak";
        return "Power " + percent + "% of the best \u2014 " + verdict;
    }

    // -- Note ---------------------------------------------------------

    /**
     * One short line about the item, or empty when there is nothing
     * to say.
     */
    public static String note(String itemId, String reason) {
        String family = ItemFamily.of(itemId == null ? "" : itemId);
        if (CompanionRules.placementCompanion(itemId, true) != null) {
            return "Comes with the block it needs to be placed on";
        }
        if (reason != null && reason.contains("single_use")) {
            return "Used up when it goes off";
        }
        if (reason != null && reason.equals("curated_anchor")) {
            return "Always in the pool at this tier";
        }
        if (ItemFamily.isSet(family)) {
            return "Part of the " + ItemFamily.display(family) + " line";
        }
        return "";
    }

    // -- Warning ------------------------------------------------------

    /**
     * Warns when the item is banned in the final battle, with the part
     * of the ban reason after its first colon if there is one.
     */
    public static String warning(String itemId, BattleBans bans) {
        if (bans == null || itemId == null) {
            return "";
        }
        if (!bans.bannedInBattle(itemId)) {
            return "";
        }
        String reason = bans.reason(itemId);
        return "Taken off you for the final battle"
                + (reason != null && reason.contains(":")
                ? " \u2014 " + reason.substring(reason.indexOf(':') + 1).trim()
                : "");
    }
}
