package dev.sollevan.loot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Groups items into families so a drop table holds pieces of different lines instead of
 * repeating one line at six danger levels. Gear ids sharing a stem form a SET; any
 * other id is its own family.
 */
public final class ItemFamily {
    // Marks a family key as a gear set.
    public static final String SET_MARKER = "#set";

    // Part endings that mark a gear line; tried longest first, so `_broadsword`
    // is taken whole rather than as `_sword`.
    private static final List<String> SUFFIXES = longestFirst(
            "_repeating_crossbow", "_heavy_crossbow", "_throwing_knife", "_throwing_axe", "_hand_crossbow",
            "_battle_axe", "_battleaxe", "_battle_hammer", "_greatsword", "_greathammer", "_greataxe",
            "_quarterstaff", "_longsword", "_shortsword", "_parrying_dagger", "_flanged_mace",
            "_chestplate", "_broadsword", "_boomerang", "_crossbow", "_gauntlets", "_greatbow",
            "_shortbow", "_warhammer", "_leggings", "_gauntlet", "_tomahawk", "_longbow", "_halberd",
            "_javelin", "_chakram", "_cutlass", "_pickaxe", "_leggins", "_trident", "_hammer", "_helmet",
            "_scythe", "_shield", "_katana", "_rapier", "_shovel", "_gloves", "_saber", "_sabre",
            "_dagger", "_glaive", "_sickle", "_blade", "_boots", "_sword", "_staff", "_spear", "_knife",
            "_lance", "_mace", "_club", "_pike", "_ring", "_wand", "_bow", "_axe", "_hoe", "_cap",
            "_twinblade", "_warglaive", "_claymore", "_sai",
            "_column_forest", "_column_frost", "_trunk_forest", "_trunk_frost", "_column", "_trunk",
            "_elytra_chestplate", "_elytra");

    // Colour and material words stripped from the stem after the part ending, so
    // variants of one line share a family. Longest first.
    private static final List<String> VARIANTS = longestFirst(
            "_lightning", "_electric", "_amethyst", "_sapphire", "_amythest", "_deepblue", "_bronze",
            "_silver", "_purple", "_yellow", "_copper", "_forest", "_frost", "_flame", "_storm",
            "_black", "_white", "_green", "_metal", "_blue", "_teal", "_gray", "_grey", "_red",
            "_fire", "_ice");

    // Sorts longest first, ties alphabetically.
    private static List<String> longestFirst(String... values) {
        List<String> sorted = new ArrayList<>(List.of(values));
        sorted.sort(Comparator.comparingInt(String::length).reversed()
                .thenComparing(Comparator.naturalOrder()));
        return List.copyOf(sorted);
    }

    private static final Map<String, String> ARMOR_SLOTS = new LinkedHashMap<>();
    private static final Map<String, String> JOINED_SLOTS;
    private static final List<String> MINING_TOOLS;
    private static final Set<String> JOINED_MINING_TOOLS;

    static {
        // Separate words naming an armour slot.
        for (String head : List.of("helmet", "helm", "cap", "hat", "hood", "crown", "mask",
                "headpiece", "circlet", "coif")) ARMOR_SLOTS.put(head, "helmet");
        for (String chest : List.of("chestplate", "robes", "robe", "tunic", "cuirass", "vest", "chestpiece"))
            ARMOR_SLOTS.put(chest, "chestplate");
        for (String legs : List.of("leggings", "leggins", "greaves", "pants", "trousers"))
            ARMOR_SLOTS.put(legs, "leggings");
        for (String feet : List.of("boots", "boot", "sabatons", "shoes", "greaves_boots"))
            ARMOR_SLOTS.put(feet, "boots");
        for (String hands : List.of("gloves", "glove", "gauntlets", "gauntlet", "mitten", "mittens"))
            ARMOR_SLOTS.put(hands, "gloves");
        // Slot words fused onto the material (`darksteelplate`), matched as endings of the
        // last word in this order.
        JOINED_SLOTS = new LinkedHashMap<>();
        JOINED_SLOTS.put("chestplate", "chestplate");
        JOINED_SLOTS.put("helmet", "helmet");
        JOINED_SLOTS.put("leggings", "leggings");
        JOINED_SLOTS.put("gauntlets", "gloves");
        JOINED_SLOTS.put("boots", "boots");
        JOINED_SLOTS.put("plate", "chestplate");
        // Mining tools by id ending.
        MINING_TOOLS = List.of("_pickaxe", "_shovel", "_hoe");
        // Tool words fused onto the material, e.g. `ironpickaxe`.
        JOINED_MINING_TOOLS = Set.of("pickaxe", "shovel");
    }

    private ItemFamily() {}

    /** The family key of an item: a set key for gear, otherwise the id itself. */
    public static String of(String key) {
        String id = bare(key);
        int colon = id.indexOf(':');
        if (colon < 0) return id;
        String namespace = id.substring(0, colon);
        String path = id.substring(colon + 1);
        String stripped = strip(path, SUFFIXES);
        // No part ending: the item is its own family.
        if (stripped.equals(path)) return namespace + ":" + path;
        String stem = stripped;
        String next = strip(stem, VARIANTS);
        while (!next.equals(stem) && !next.isBlank()) {
            stem = next;
            next = strip(stem, VARIANTS);
        }
        if (stem.isBlank()) stem = stripped;
        return namespace + ":" + stem + SET_MARKER;
    }

    public static boolean isSet(String family) {
        return family.endsWith(SET_MARKER);
    }

    /** The family as a human reads it (set markers never show in reports). */
    public static String display(String family) {
        return isSet(family) ? family.substring(0, family.length() - SET_MARKER.length()) : family;
    }

    private static String bare(String key) {
        String id = key;
        // The `@` suffix marks a variant key of the same item.
        int member = id.indexOf('@');
        if (member > 0) id = id.substring(0, member);
        return id.toLowerCase(Locale.ROOT);
    }

    private static String strip(String path, List<String> endings) {
        for (String ending : endings) {
            if (path.length() > ending.length() && path.endsWith(ending)) {
                return path.substring(0, path.length() - ending.length());
            }
        }
        return path;
    }

    /**
     * The armor slot an item can be worn in, or null when none is recognised. The LAST
     * recognised word sets the slot, so `aethercobble_boots_of_shock` is boots while
     * `copper_pickaxe` and `wooden_hammer` are not misfiled as their leading word.
     */
    public static String armorSlot(String key) {
        String path = bare(key);
        int colon = path.indexOf(':');
        if (colon >= 0) path = path.substring(colon + 1);
        // Drop trailing digits and underscores.
        int cut = path.length();
        while (cut > 0 && (Character.isDigit(path.charAt(cut - 1)) || path.charAt(cut - 1) == '_')) cut--;
        path = path.substring(0, cut);
        if (path.isEmpty()) return null;
        String[] words = path.split("_");
        for (int i = words.length - 1; i >= 0; i--) {
            String slot = ARMOR_SLOTS.get(words[i]);
            if (slot != null) return slot;
        }
        String last = words[words.length - 1];
        for (Map.Entry<String, String> joined : JOINED_SLOTS.entrySet()) {
            String word = joined.getKey();
            if (last.length() > word.length() && last.endsWith(word)) return joined.getValue();
        }
        return null;
    }

    /** True when the item is a mining tool. Mining tools are not contenders for the combat pool. */
    public static boolean isMiningTool(String key) {
        String path = bare(key);
        for (String tool : MINING_TOOLS) if (path.endsWith(tool)) return true;
        for (String joined : JOINED_MINING_TOOLS) {
            // The tool word must follow a letter, e.g. `ironpickaxe`.
            int before = path.length() - joined.length() - 1;
            if (path.endsWith(joined) && before >= 0 && Character.isLetter(path.charAt(before)))
                return true;
        }
        return false;
    }

}
