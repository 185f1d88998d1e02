package dev.sollevan.round;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which items are banned for the final battle: by exact item id, by id
 * fragment, and by the host's own ban and allow lists.
 *
 * <p>An item that is not recognised is not taken.
 */
public final class BattleBans {

    /** Why an item is banned, worded for the chat that explains the sweep. */
    public enum Category {
        FLIGHT("makes you impossible to catch"),
        INVULNERABILITY("makes you impossible to kill"),
        RESURRECTION("gives a free extra life"),
        RECALL("lets you leave the fight");

        private final String because;
        Category(String because) { this.because = because; }
        public String because() { return because; }
    }

    /** Flight and invulnerability are banned by default. */
    public static final Set<Category> DEFAULT = Set.of(Category.FLIGHT, Category.INVULNERABILITY);

    /** Exact item ids and their categories. */
    private static final Map<String, Category> EXACT = exact();

    private static Map<String, Category> exact() {
        Map<String, Category> map = new LinkedHashMap<>();
        for (String id : new String[] {
            // Actual flight.
            "minecraft:elytra",
            "enigmaticlegacy:enigmatic_elytra",
            "cataclysm:ignitium_elytra_chestplate",
            "alexsmobs:tarantula_hawk_elytra",
            "relics:elytra_booster",
            "botania:flight_tiara",
            "ringsofascension:ring_flight",
            "ironjetpacks:jetpack",
            "enigmaticlegacy:angel_blessing",
            "ars_nouveau:belt_of_levitation",
            // Ring of Creation, listed with and without a namespace.
            "ring_of_creation",
            "enigmaticlegacy:ring_of_creation"
        }) map.put(id, Category.FLIGHT);
        for (String id : new String[] {
            "enigmaticlegacy:ascension_amulet",
            "enigmaticlegacy:the_infinitum",
            "botania:goddess_charm",
            "cataclysm:gauntlet_of_bulwark",
            "aether:shield_of_repulsion"
        }) map.put(id, Category.INVULNERABILITY);
        for (String id : new String[] {
            "minecraft:totem_of_undying",
            "artifacts:chorus_totem",
            "twilightforest:charm_of_life_1",
            "twilightforest:charm_of_life_2",
            // This mod's own totem.
            "sollevan:guardian_totem"
        }) map.put(id, Category.RESURRECTION);
        for (String id : new String[] {
            "enigmaticlegacy:escape_scroll",
            "relics:enders_hand",
            "irons_spellbooks:teleportation_amulet"
        }) map.put(id, Category.RECALL);
        // The copy's iteration order is unspecified, which is why knownBans() sorts.
        return Map.copyOf(map);
    }

    /** Ids containing one of these fragments are classified too. */
    private static final Map<String, Category> FRAGMENTS = fragments();

    private static Map<String, Category> fragments() {
        Map<String, Category> map = new LinkedHashMap<>();
        map.put("jetpack", Category.FLIGHT);
        map.put("elytra", Category.FLIGHT);
        map.put("ring_flight", Category.FLIGHT);
        map.put("ring_of_flight", Category.FLIGHT);
        map.put("flight_tiara", Category.FLIGHT);
        map.put("ring_of_creation", Category.FLIGHT);
        map.put("apotheosis:flying", Category.FLIGHT);
        map.put("apotheosis:long_flying", Category.FLIGHT);
        map.put("apotheosis:extra_long_flying", Category.FLIGHT);
        map.put("irons_spellbooks:angel_wing", Category.FLIGHT);
        map.put("charm_of_life", Category.RESURRECTION);
        map.put("totem_of_undying", Category.RESURRECTION);
        return Map.copyOf(map);
    }

    private final Set<Category> banned;
    private final Set<String> extraIds = new TreeSet<>();
    private final Set<String> allowedIds = new TreeSet<>();

    public BattleBans() {
        this(DEFAULT);
    }

    public BattleBans(Set<Category> banned) {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an empty
        // set is turned into an explicit empty EnumSet instead.
        this.banned = banned.isEmpty()
            ? EnumSet.noneOf(Category.class)
            : EnumSet.copyOf(banned);
    }

    /** Ids the host bans in addition to the categories. */
    public BattleBans ban(String... ids) {
        for (String id : ids) {
            // Lower-cased with Locale.ROOT so matching ignores case and does not depend on the
            // server's default locale; null and blank ids are skipped.
            if (id != null && !id.isBlank()) extraIds.add(id.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    /**
     * A built-in, fragment, or category match that the host has deliberately
     * permitted for this final battle. Empty by default.
     */
    public BattleBans allow(String... ids) {
        for (String id : ids) {
            // Stored the same way as ban(), so both lists compare against the lowered id.
            if (id != null && !id.isBlank()) allowedIds.add(id.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    /**
     * Returns the built-in category, or null for null, blank or unrecognised ids: exact id first,
     * then the base id, then fragments. Ignores the banned categories and both host lists.
     */
    public static Category classify(String id) {
        if (id == null || id.isBlank()) return null;
        String lowered = id.toLowerCase(Locale.ROOT);
        Category exact = EXACT.get(lowered);
        if (exact != null) return exact;
        // An id with an "@" variant suffix falls back to its base id.
        String base = lowered.indexOf('@') > 0
            ? lowered.substring(0, lowered.indexOf('@'))
            : lowered;
        exact = EXACT.get(base);
        if (exact != null) return exact;
        // A fragment without a namespace matches the item path only, not the mod id.
        String path = lowered.substring(lowered.indexOf(':') + 1);
        for (var fragment : FRAGMENTS.entrySet()) {
            // A fragment containing ":" is matched against the whole id, any other only against
            // the path: "jetpack" matches "foo:my_jetpack" but not "jetpack:boots".
            if ((fragment.getKey().indexOf(':') >= 0 ? lowered : path).contains(fragment.getKey())) return fragment.getValue();
        }
        return null;
    }

    public boolean bannedInBattle(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        String lowered = id.toLowerCase(Locale.ROOT);
        // Order matters: an allowed id beats a host ban, and a host ban applies even when the id's
        // category is not banned. Both lists compare the exact lowered id, so allowing "x" does
        // not cover "x@2", which still classifies as "x".
        if (allowedIds.contains(lowered)) return false;
        if (extraIds.contains(lowered)) return true;
        Category category = classify(lowered);
        return category != null && banned.contains(category);
    }

    /** Explains a ban for chat, or returns null when allowed. */
    public String reason(String id) {
        if (!bannedInBattle(id)) return null;
        Category category = classify(id);
        // A ban with no category can only come from the host list.
        if (category == null) return "banned for the final battle by the host";
        return "banned for the final battle: " + category.because();
    }

    public Set<Category> categories() {
        return Set.copyOf(banned);
    }

    /** Ids the host banned explicitly. */
    public Set<String> hostBanned() {
        return Set.copyOf(extraIds);
    }

    public Set<String> hostAllowed() {
        return Set.copyOf(allowedIds);
    }

    /** Host-banned ids plus exact ids in banned categories that are not allowed, sorted. */
    public List<String> knownBans() {
        List<String> ids = new ArrayList<>(extraIds);
        EXACT.forEach((id, category) -> {
            // Skips ids already added from the host list so each appears once, and leaves out
            // allowed ids even when their category is banned.
            if (banned.contains(category) && !allowedIds.contains(id) && !extraIds.contains(id)) ids.add(id);
        });
        ids.sort(String::compareTo);
        return List.copyOf(ids);
    }
}
