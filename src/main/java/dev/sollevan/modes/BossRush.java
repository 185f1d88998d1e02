package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Boss Rush: survive escalating waves of mod bosses. The roster is a table of
 * (entity id, mod, strength); only bosses whose mod is loaded and whose entity
 * is registered take part, and a run is only offered when enough of them are
 * installed to vary it.
 */
public final class BossRush {
    public static final int DEFAULT_WAVES = 6;
    public static final int FIRST_PREP_SECONDS = 90;
    public static final int MIN_PREP_SECONDS = 25;
    public static final int MAX_WAVE_ENTITIES = 12;

    /** One boss. */
    public record Foe(String entityId, String mod, int strength, String name) {
        public Foe {
            if (strength < 1 || strength > 5) {
                throw new IllegalArgumentException("Boss strength runs 1..5");
            }
            if (entityId == null || !entityId.contains(":")) {
                throw new IllegalArgumentException("Need a full entity id");
            }
        }
    }

    /** One round of the run. */
    public record Wave(int number, List<Foe> foes, int copiesPerPlayer,
            int prepSeconds, String rewardTier, boolean finale) {
        public Wave {
            foes = List.copyOf(foes);
        }

        public int totalSpawns(int players) {
            int wanted = foes.size() * Math.max(1, copiesPerPlayer) * Math.max(1, players);
            return Math.min(MAX_WAVE_ENTITIES, wanted);
        }
    }

    private static final List<Foe> ROSTER = buildRoster();

    private BossRush() {
    }

    public static List<Foe> roster() {
        return ROSTER;
    }

    private static List<Foe> buildRoster() {
        List<Foe> r = new ArrayList<>();
        // Strength 1 and 2 — warm-up
        r.add(new Foe("mutantmonsters:mutant_zombie", "mutant-monsters", 1, "Mutant Zombie"));
        r.add(new Foe("mutantmonsters:mutant_skeleton", "mutant-monsters", 1, "Mutant Skeleton"));
        r.add(new Foe("iceandfire:cyclops", "iceandfire", 2, "Cyclops"));
        r.add(new Foe("alexsmobs:warped_mosco", "alexsmobs", 2, "Warped Mosco"));
        r.add(new Foe("illagerinvasion:provoker", "illagerinvasion", 1, "Provoker"));
        // Strength 3
        r.add(new Foe("mowziesmobs:ferrous_wroughtnaut", "mowziesmobs", 3, "Ferrous Wroughtnaut"));
        r.add(new Foe("mowziesmobs:frostmaw", "mowziesmobs", 3, "Frostmaw"));
        r.add(new Foe("twilightforest:naga", "twilightforest", 3, "Naga"));
        r.add(new Foe("twilightforest:minoshroom", "twilightforest", 3, "Minoshroom"));
        r.add(new Foe("undergarden:forgotten_guardian", "undergarden", 3, "Forgotten Guardian"));
        r.add(new Foe("blue_skies:starlit_crusher", "blue_skies", 3, "Starlit Crusher"));
        r.add(new Foe("aether:slider", "aether", 3, "Slider"));
        // Strength 4
        r.add(new Foe("cataclysm:ignis", "cataclysm", 4, "Ignis"));
        r.add(new Foe("cataclysm:netherite_monstrosity", "cataclysm", 4, "Netherite Monstrosity"));
        r.add(new Foe("cataclysm:the_harbinger", "cataclysm", 4, "The Harbinger"));
        r.add(new Foe("twilightforest:hydra", "twilightforest", 4, "Hydra"));
        r.add(new Foe("twilightforest:ur_ghast", "twilightforest", 4, "Ur-Ghast"));
        r.add(new Foe("iceandfire:dread_lich", "iceandfire", 4, "Dread Lich"));
        r.add(new Foe("aether:valkyrie_queen", "aether", 4, "Valkyrie Queen"));
        // Strength 5 — finales
        r.add(new Foe("cataclysm:ender_guardian", "cataclysm", 5, "Ender Guardian"));
        r.add(new Foe("cataclysm:ancient_remnant", "cataclysm", 5, "Ancient Remnant"));
        r.add(new Foe("cataclysm:the_leviathan", "cataclysm", 5, "The Leviathan"));
        r.add(new Foe("iceandfire:dragon_fire", "iceandfire", 5, "Fire Dragon"));
        r.add(new Foe("iceandfire:dragon_ice", "iceandfire", 5, "Ice Dragon"));
        r.add(new Foe("twilightforest:snow_queen", "twilightforest", 5, "Snow Queen"));
        return List.copyOf(r);
    }

    /** The bosses actually present: the mod loaded AND the entity registered. */
    public static List<Foe> available(Set<String> loadedMods, Predicate<String> entityExists) {
        List<Foe> out = new ArrayList<>();
        for (Foe foe : roster()) {
            String mod = foe.entityId().substring(0, foe.entityId().indexOf(':'));
            if ((loadedMods.contains(mod) || loadedMods.contains(foe.mod()))
                    && entityExists.test(foe.entityId())) {
                out.add(foe);
            }
        }
        return List.copyOf(out);
    }

    /** Boss Rush runs only when at least four bosses are available. */
    public static boolean runnable(Set<String> loadedMods, Predicate<String> entityExists) {
        return available(loadedMods, entityExists).size() >= 4;
    }

    /**
     * The schedule. Strength climbs across the run; every wave names its bosses,
     * their count, the prep seconds the crew gets first, and the loot tier the
     * clearing pays.
     */
    public static List<Wave> schedule(int waves, int players, Set<String> loadedMods,
            Predicate<String> entityExists) {
        if (waves < 1 || waves > 12) {
            throw new IllegalArgumentException("A run is 1..12 waves");
        }
        if (players < 1) {
            throw new IllegalArgumentException("A run needs a player");
        }
        List<Foe> pool = available(loadedMods, entityExists);
        if (pool.size() < 4) {
            throw new IllegalStateException("Not enough bosses installed for a Boss Rush");
        }
        // Group the pool by strength so each wave climbs the difficulty curve.
        Map<Integer, List<Foe>> byStrength = new LinkedHashMap<>();
        for (Foe foe : pool) {
            byStrength.computeIfAbsent(foe.strength(), k -> new ArrayList<>()).add(foe);
        }
        List<Wave> run = new ArrayList<>();
        int used = 0;
        for (int number = 1; number <= waves; number++) {
            // Strength target climbs 1 -> 5 across the run.
            int target = 1 + (int) Math.round((number - 1) * 4.0 / Math.max(1, waves - 1));
            List<Foe> band = closestBand(byStrength, target);
            // Later waves pull more bosses from the band, capped by what exists.
            int pick = Math.min(band.size(), 1 + number / 3);
            List<Foe> picks = new ArrayList<>();
            for (int i = 0; i < pick; i++) {
                picks.add(band.get((used + i) % band.size()));
            }
            used += pick;
            int prep = Math.max(MIN_PREP_SECONDS, FIRST_PREP_SECONDS - (number - 1) * 12);
            // Heavier foes thin out the run: fewer copies as strength climbs.
            int topStrength = picks.stream().mapToInt(Foe::strength).max().orElse(1);
            int copies = Math.max(1, (6 - topStrength) / Math.max(1, (players + 2) / 3));
            String tier = rewardTier(number, waves);
            run.add(new Wave(number, picks, copies, prep, tier, number == waves));
        }
        return List.copyOf(run);
    }

    /** Pay rises with depth: early waves pocket change, the finale the big roll. */
    public static String rewardTier(int wave, int waves) {
        double depth = waves <= 1 ? 1.0 : (wave - 1) / (double) (waves - 1);
        if (depth >= 0.999) {
            return "CHAOS";
        }
        if (depth >= 0.8) {
            return "MYTHIC";
        }
        if (depth >= 0.6) {
            return "LEGENDARY";
        }
        if (depth >= 0.4) {
            return "EPIC";
        }
        if (depth >= 0.2) {
            return "RARE";
        }
        return "UNCOMMON";
    }

    /** The installed strength band nearest the wanted strength. */
    private static List<Foe> closestBand(Map<Integer, List<Foe>> byStrength, int wanted) {
        for (int distance = 0; distance <= 4; distance++) {
            List<Foe> up = byStrength.get(wanted + distance);
            List<Foe> down = byStrength.get(wanted - distance);
            if (up != null && !up.isEmpty() && distance > 0) {
                return up;
            }
            if (down != null && !down.isEmpty()) {
                return down;
            }
            if (up != null && !up.isEmpty()) {
                return up;
            }
        }
        throw new IllegalStateException("No bosses available at any strength");
    }
}
