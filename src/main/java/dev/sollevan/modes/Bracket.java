package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A single-elimination bracket, loss and you are out. Seeds are laid out so the
 * top seeds meet last, and empty slots in the first round become byes for the
 * top seeds. Rounds advance as results arrive.
 */
public final class Bracket {
    /** A single match. A null opponent means a bye: that seed advances free. */
    public record Match(int round, int index, UUID left, UUID right) {
        public boolean bye() {
            return right == null;
        }

        public UUID other(UUID player) {
            return player.equals(left) ? right : left;
        }
    }

    private final List<UUID> seeds;
    private final List<List<Match>> rounds = new ArrayList<>();
    private final Map<String, UUID> winners = new LinkedHashMap<>();
    private final List<UUID> knockedOut = new ArrayList<>();
    private int round;

    public Bracket(List<UUID> seeded) {
        if (seeded.size() < 2) {
            throw new IllegalArgumentException("A tournament needs two players");
        }
        if (List.copyOf(seeded).size() != seeded.stream().distinct().count()) {
            throw new IllegalArgumentException("A player cannot enter twice");
        }
        this.seeds = List.copyOf(seeded);
        rounds.add(firstRound());
    }

    private List<Match> firstRound() {
        int bracketSize = 1;
        while (bracketSize < seeds.size()) {
            bracketSize *= 2;
        }
        // Slot list places seed 1 and seed 2 in opposite halves.
        List<Integer> order = slotOrder(bracketSize);
        List<Match> matches = new ArrayList<>();
        for (int i = 0; i < order.size(); i += 2) {
            UUID a = player(order.get(i));
            UUID b = player(order.get(i + 1));
            if (a == null && b == null) {
                continue;
            }
            if (a == null) {
                matches.add(new Match(0, matches.size(), b, null));
            } else {
                matches.add(new Match(0, matches.size(), a, b));
            }
        }
        return List.copyOf(matches);
    }

    private UUID player(int seed) {
        return seed <= seeds.size() ? seeds.get(seed - 1) : null;
    }

    /** 1-based seeds in slot order: 8 players -> [1,8,4,5,2,7,3,6]. */
    public static List<Integer> slotOrder(int size) {
        List<Integer> order = new ArrayList<>(List.of(1));
        for (int round = 1; round < size; round *= 2) {
            List<Integer> next = new ArrayList<>();
            int complement = round * 4;
            for (int seed : order) {
                next.add(seed);
                next.add(complement / 2 + 1 - seed);
            }
            order = next;
        }
        return order;
    }

    public int round() {
        return round;
    }

    public List<Match> currentRound() {
        return rounds.get(round);
    }

    public List<List<Match>> allRounds() {
        return List.copyOf(rounds);
    }

    public List<UUID> seeds() {
        return seeds;
    }

    public List<UUID> knockedOut() {
        return List.copyOf(knockedOut);
    }

    /** Real matches still waiting on a result in the current round. */
    public List<Match> pending() {
        List<Match> undecided = new ArrayList<>();
        for (Match match : currentRound()) {
            if (!match.bye() && !winners.containsKey(key(match))) {
                undecided.add(match);
            }
        }
        return List.copyOf(undecided);
    }

    /**
     * Report a match result. Returns true when this result completed the round
     * and the bracket advanced. Throws when the match is not in this round, is a
     * bye, the winner was not in the match, or the match already has a result.
     */
    public boolean report(Match match, UUID winner) {
        if (!currentRound().contains(match)) {
            throw new IllegalArgumentException("That match is not in this round");
        }
        if (match.bye()) {
            throw new IllegalArgumentException("A bye has no result");
        }
        if (!winner.equals(match.left()) && !winner.equals(match.right())) {
            throw new IllegalArgumentException("The winner was not in that match");
        }
        if (winners.containsKey(key(match))) {
            throw new IllegalStateException("That match already has a result");
        }
        winners.put(key(match), winner);
        knockedOut.add(match.other(winner));
        if (!pending().isEmpty()) {
            return false;
        }
        advance();
        return true;
    }

    private void advance() {
        List<UUID> alive = new ArrayList<>();
        for (Match match : currentRound()) {
            alive.add(match.bye() ? match.left() : winners.get(key(match)));
        }
        if (alive.size() <= 1) {
            return;
        }
        List<Match> next = new ArrayList<>();
        for (int i = 0; i + 1 < alive.size(); i += 2) {
            next.add(new Match(round + 1, next.size(), alive.get(i), alive.get(i + 1)));
        }
        if (alive.size() % 2 == 1) {
            // The last survivor in bracket order has no opponent and gets a bye.
            next.add(new Match(round + 1, next.size(), alive.get(alive.size() - 1), null));
        }
        rounds.add(List.copyOf(next));
        round++;
    }

    public boolean finished() {
        return champion() != null;
    }

    public UUID champion() {
        List<Match> finalRound = rounds.get(rounds.size() - 1);
        if (finalRound.size() != 1) {
            return null;
        }
        Match decider = finalRound.get(0);
        return decider.bye() ? decider.left() : winners.get(key(decider));
    }

    /** Champion first, then everyone else in reverse order of elimination. */
    public List<UUID> standings() {
        List<UUID> ranked = new ArrayList<>();
        UUID champion = champion();
        if (champion != null) {
            ranked.add(champion);
        }
        for (int i = knockedOut.size() - 1; i >= 0; i--) {
            ranked.add(knockedOut.get(i));
        }
        return List.copyOf(ranked);
    }

    public String roundName(int roundIndex) {
        int remaining = rounds.size() > roundIndex ? rounds.get(roundIndex).size() : 0;
        return switch (remaining) {
            case 1 -> "Final";
            case 2 -> "Semi-final";
            case 3, 4 -> "Quarter-final";
            default -> "Round " + (roundIndex + 1);
        };
    }

    private static String key(Match match) {
        return match.round() + "/" + match.index();
    }
}
