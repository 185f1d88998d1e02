/*
 * Stateless round helpers: random team assignment, the teams that still have living players, when
 * to announce the time left, and formatting seconds as minutes and seconds.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class RoundRules {
    private RoundRules() {}

    /**
     * Size 0 picks 1 to 4 at random; size is capped at half the player count and kept at least 1.
     * Seven players asking for 5 get size 3, so teams 1, 1, 1, 2, 2, 2, 3.
     */
    public static Map<UUID, Integer> assignTeams(List<UUID> players, int requestedSize, Random random) {
        List<UUID> shuffled = new ArrayList<>(players);
        Collections.shuffle(shuffled, random);
        int size = requestedSize == 0 ? 1 + random.nextInt(4) : requestedSize;
        size = Math.max(1, Math.min(size, Math.max(1, players.size() / 2)));
        Map<UUID, Integer> teams = new LinkedHashMap<>();
        for (int i = 0; i < shuffled.size(); i++) teams.put(shuffled.get(i), i / size + 1);
        return teams;
    }

    /**
     * Living players without a team are ignored.
     */
    public static Set<Integer> aliveTeams(Map<UUID, Integer> teams, Set<UUID> alive) {
        return alive.stream().filter(teams::containsKey).map(teams::get).collect(Collectors.toSet());
    }

    /**
     * True for each of the last ten seconds, and on whole minutes at 1, 3, 5, 10 and every
     * multiple of 15: 1800 seconds (30 minutes) warns, 1200 (20 minutes) does not.
     */
    public static boolean shouldWarn(int remainingSeconds) {
        if (remainingSeconds >= 1 && remainingSeconds <= 10) return true;
        if (remainingSeconds <= 0 || remainingSeconds % 60 != 0) return false;
        int minutes = remainingSeconds / 60;
        return minutes == 1 || minutes == 3 || minutes == 5 || minutes == 10 || minutes % 15 == 0;
    }

    /**
     * Negative input shows 00:00; minutes are not capped, so 6000 seconds gives 100:00.
     */
    public static String formatTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60);
    }
}
