/*
 * Holds a fixed, read-only table of eight purchasable perks keyed by id, built once when the class
 * is first used. Each perk has an Effect, a price and a flag that puts it in either the loot-phase
 * group or the battle group. The lookup and filter methods all read the same map, so their lists
 * come back in the order build() adds the entries.
 */
package dev.sollevan.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The perks players can buy, split into loot-phase perks and perks that affect the battle.
 */
public final class PerkCatalog {

    /** How many perks a player may use per round. */
    public static final int PERKS_PER_ROUND = 1;

    /** What a perk does. */
    public enum Effect {
        LOOT_FLIGHT,
        FLEET_FOOTED,
        LOOT_LEVEL_UP,
        IRON_HIDE,
        TREASURE_SENSE,
        SECOND_WIND,
        APPRAISER,
        BOUNTY_HUNTER
    }

    public record Perk(
            String id,
            String name,
            Effect effect,
            int price,
            boolean battleAffecting,
            String description
    ) {
        public Perk {
            // Any perk priced below 50 is rejected here, so a catalog entry with a lower price
            // makes build() throw during class initialisation and leaves the class unusable.
            if (price < 50) {
                throw new IllegalArgumentException("A perk worth using is worth paying for");
            }
        }
    }

    private static final Map<String, Perk> PERKS = build();

    private PerkCatalog() {}

    public static List<Perk> all() {
        return List.copyOf(PERKS.values());
    }

    public static Perk get(String id) {
        // Returns null for an unknown id rather than throwing, so call exists first or check the
        // result.
        return PERKS.get(id);
    }

    public static boolean exists(String id) {
        return PERKS.containsKey(id);
    }

    public static List<Perk> lootPerks() {
        // With the current entries this yields the four perks flagged false, loot_flight through
        // appraiser, in the order they were added.
        return PERKS.values().stream().filter(perk -> !perk.battleAffecting()).toList();
    }

    public static List<Perk> battlePerks() {
        return PERKS.values().stream().filter(Perk::battleAffecting).toList();
    }

    private static Map<String, Perk> build() {
        // A LinkedHashMap keeps insertion order, which is the order all(), lootPerks() and
        // battlePerks() report.
        Map<String, Perk> perks = new LinkedHashMap<>();
        add(perks, new Perk("loot_flight", "Wings of the Hoarder", Effect.LOOT_FLIGHT, 900, false,
                "Creative flight for the whole looting phase. Drops the moment the battle starts."));
        add(perks, new Perk("loot_level_up", "Prospector", Effect.LOOT_LEVEL_UP, 800, false,
                "Your personal loot level is one above the host's setting for this round."));
        add(perks, new Perk("treasure_sense", "Treasure Sense", Effect.TREASURE_SENSE, 450, false,
                "Every chest you open rolls one extra item."));
        add(perks, new Perk("appraiser", "Appraiser", Effect.APPRAISER, 300, false,
                "See an item's rarity before you take it out of the chest."));
        add(perks, new Perk("fleet_footed", "Fleet Footed", Effect.FLEET_FOOTED, 700, true,
                "Speed II for the entire round, battle included."));
        add(perks, new Perk("iron_hide", "Iron Hide", Effect.IRON_HIDE, 600, true,
                "Start the battle with four extra hearts of absorption."));
        add(perks, new Perk("second_wind", "Second Wind", Effect.SECOND_WIND, 850, true,
                "Keep one item of your choice through your first death this round."));
        add(perks, new Perk("bounty_hunter", "Bounty Hunter", Effect.BOUNTY_HUNTER, 400, true,
                "Kills pay double Crystals this round."));
        // The map is wrapped read-only so that no caller can add or remove perks after start-up.
        return Collections.unmodifiableMap(perks);
    }

    private static void add(Map<String, Perk> perks, Perk perk) {
        // put returns the previous mapping, so a non-null result means the id was already used.
        // Adding a second perk with id iron_hide, for example, throws instead of silently
        // replacing the first.
        if (perks.put(perk.id(), perk) != null) {
            throw new IllegalStateException("Duplicate perk id: " + perk.id());
        }
    }
}
