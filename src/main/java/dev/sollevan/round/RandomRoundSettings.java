/*
 * Returns saved with five keys replaced through withValue by random picks. The candidate lists are
 * built once and sorted, so a seeded Random gives the same settings whatever order HostSettings
 * supplies its ids in.
 */
package dev.sollevan.round;

import dev.sollevan.settings.HostSettings;

import java.util.List;
import java.util.Random;

/**
 * Random host settings: the saved settings are kept, while mode, world, arena,
 * team size and mutator are each replaced with a random member of their domain.
 */
public final class RandomRoundSettings
{
    private static final List<String> MODES = HostSettings.MODES.stream()
            .sorted().toList();
    private static final List<String> WORLDS = HostSettings.WORLDS.stream()
            .sorted().toList();
    /**
     * The id "random" is dropped from arenas and mutators, so it can never be picked.
     */
    private static final List<String> ARENAS = HostSettings.ARENAS.stream()
            .filter(id -> !id.equals("random")).sorted().toList();
    private static final List<String> MUTATORS = HostSettings.MUTATORS.stream()
            .filter(id -> !id.equals("random")).sorted().toList();

    private RandomRoundSettings() {}

    public static HostSettings choose(HostSettings saved, int playerCount, Random random)
    {
        if (playerCount < 1 || playerCount > 64)
            throw new IllegalArgumentException("Random rounds support 1..64 players.");
        // Team size is capped at half the players and at 4, with a floor of 1. One player gives 1,
        // seven players give 1 to 3, and ten or more give 1 to 4.
        int maximumTeamSize = Math.max(1, Math.min(4, playerCount / 2));
        // Draws come from random in a fixed order (mode, world, arena, teams, mutator), so
        // reordering these calls changes seeded results.
        return saved
                .withValue("mode", pick(MODES, random))
                .withValue("world", pick(WORLDS, random))
                .withValue("arena", pick(ARENAS, random))
                .withValue("teams", Integer.toString(1 + random.nextInt(maximumTeamSize)))
                .withValue("mutator", pick(MUTATORS, random));
    }

    private static String pick(List<String> choices, Random random)
    {
        // An empty list makes nextInt throw IllegalArgumentException.
        return choices.get(random.nextInt(choices.size()));
    }
}
