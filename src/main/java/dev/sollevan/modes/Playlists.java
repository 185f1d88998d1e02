package dev.sollevan.modes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Canned lobby configurations.
 *
 * <p>Each playlist is a set of lobby settings. Entries whose mode is not ready are listed
 * anyway, marked not runnable.</p>
 */
public final class Playlists {

    /** Whether a playlist can actually start in the current build. */
    public enum State {
        /** Everything it needs is implemented. */
        READY,
        /** Described, but a mode it needs is still being built. */
        IN_PROGRESS,
        /** Planned for later. */
        PLANNED
    }

    /**
     * A canned lobby setup.
     *
     * @param id stable key
     * @param name what hosts see
     * @param blurb one-line description
     * @param state runnable or not
     * @param settings lobby key/value pairs
     * @param requiredMods mods that must be loaded for the playlist to start a round
     */
    public record Playlist(String id, String name, String blurb, State state,
                           Map<String, String> settings, Set<String> requiredMods) {
        public Playlist {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("A playlist needs an id");
            }
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("A playlist needs a name");
            }
            if (blurb == null || blurb.isBlank()) {
                throw new IllegalArgumentException(id + " has no blurb");
            }
            settings = Map.copyOf(settings);
            requiredMods = Set.copyOf(requiredMods);
        }

        /** True when the current build can start a round of this playlist. */
        public boolean runnable(Set<String> loadedMods) {
            return state == State.READY && loadedMods.containsAll(requiredMods);
        }
    }

    private static final Map<String, Playlist> PLAYLISTS = build();

    private Playlists() {}

    /** Every playlist, runnable or not, in menu order. */
    public static List<Playlist> all() {
        return List.copyOf(PLAYLISTS.values());
    }

    /** Lookup by id, or null. */
    public static Playlist get(String id) {
        return PLAYLISTS.get(id);
    }

    /** The playlists that can start a round with these mods loaded. */
    public static List<Playlist> available(Set<String> loadedMods) {
        return PLAYLISTS.values().stream()
                .filter(p -> p.runnable(loadedMods))
                .toList();
    }

    /** The playlists that are not ready yet. */
    public static List<Playlist> upcoming() {
        return PLAYLISTS.values().stream()
                .filter(p -> p.state() != State.READY)
                .toList();
    }

    private static Map<String, Playlist> build() {
        // LinkedHashMap so the menu keeps the order authored here.
        Map<String, Playlist> playlists = new LinkedHashMap<>();

        // --- The classic spread -----------------------------------------------------
        add(playlists, new Playlist(
                "classic",
                "Classic Chaos",
                "The house game: loot the world, then fight to the last player standing.",
                State.READY,
                Map.of(
                        "mode", "structures",
                        "loot", "3",
                        "lootboost", "1",
                        "drops", "on"),
                Set.of()));

        // Every drop has a fixed replacement for the round.
        add(playlists, new Playlist(
                "random_blocks",
                "Random Blocks",
                "Each block or mob type maps to one item for this round. Place dropped blocks to discover new chains.",
                State.READY,
                Map.of(
                        "mode", "randomblocks",
                        "loot", "3",
                        "lootboost", "1",
                        "drops", "off"),
                Set.of()));

        // Speed looting: shorter loot window, boosted loot rolls.
        add(playlists, new Playlist(
                "op_loot",
                "Speed Loot",
                "A short chest-looting phase with three times the reward rolls. Get equipped quickly, then battle.",
                State.READY,
                Map.of(
                        "mode", "structures",
                        "loot", "2",
                        "lootboost", "3",
                        "countdown", "10",
                        "drops", "on"),
                Set.of()));

        // The other end: short looting, normal rolls, no supply drops.
        add(playlists, new Playlist(
                "scavenger",
                "Scavenger",
                "One minute to search structures, normal reward rolls and no supply drops. Make every chest count.",
                State.READY,
                Map.of(
                        "mode", "structures",
                        "loot", "1",
                        "lootboost", "1",
                        "drops", "off"),
                Set.of()));

        // --- Lucky blocks -------------------------------------------------------------
        add(playlists, new Playlist(
                "lucky",
                "Lucky Blocks",
                "Lucky blocks everywhere. Jackpots, ambushes and the occasional hole in the floor.",
                State.READY,
                Map.of(
                        "mode", "chaos",
                        "loot", "3",
                        "lootboost", "1",
                        "drops", "on"),
                Set.of()));

        // --- Designed chaos modes ----------------------------------------------------
        add(playlists, new Playlist(
                "lucky_race",
                "Lucky Block Race",
                "A sky lane each, a wall of lucky blocks, first to the end takes an Epic-or-better chest.",
                State.IN_PROGRESS,
                Map.of("mode", "lucky_race"),
                Set.of()));
        add(playlists, new Playlist(
                "take_it_or_leave_it",
                "Take It or Leave It",
                "One-on-one bluffing. Describe what is in your chest \u2014 honestly or not \u2014 and see if they take the deal.",
                State.IN_PROGRESS,
                Map.of("mode", "take_it_or_leave_it"),
                Set.of()));
        add(playlists, new Playlist(
                "random_crafting",
                "Random Crafting",
                "Every recipe still works, but nobody knows what it makes any more. Sticks might be netherite.",
                State.IN_PROGRESS,
                Map.of("mode", "chaos", "crafting", "random"),
                Set.of()));
        add(playlists, new Playlist(
                "boss_rush",
                "Boss Rush",
                "Waves of the pack's real bosses. Survive together, then turn on each other.",
                State.IN_PROGRESS,
                Map.of("mode", "boss_rush"),
                Set.of()));
        add(playlists, new Playlist(
                "manhunt",
                "Manhunt",
                "One runner with a head start; everyone else hunts with a compass that only refreshes now and then.",
                State.IN_PROGRESS,
                Map.of("mode", "manhunt"),
                Set.of()));

        // --- Need extra mods -----------------------------------------------------------
        add(playlists, new Playlist(
                "hero",
                "Hero Mode",
                "Superhero gear only. Powers instead of swords.",
                State.PLANNED,
                Map.of("mode", "chaos", "loot", "4", "pool", "hero"),
                Set.of("palladium")));
        add(playlists, new Playlist(
                "pokemon",
                "The Pond",
                "Everyone round one lake, hook what swims past, steal off each other's lines, then fight with what you grabbed.",
                State.IN_PROGRESS,
                Map.of("mode", "pokemon"),
                Set.of("cobblemon")));

        return Collections.unmodifiableMap(playlists);
    }

    private static void add(Map<String, Playlist> into, Playlist playlist) {
        if (into.put(playlist.id(), playlist) != null) {
            throw new IllegalStateException("Duplicate playlist " + playlist.id());
        }
    }
}
