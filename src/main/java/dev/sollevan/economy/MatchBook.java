package dev.sollevan.economy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The sportsbook for a round: bets on who wins and on whether a player clears a kill line.
 *
 * <p>A ticket holds one to four picks, each on a different player, and pays only if every pick
 * lands. Each pick's price carries the house edge, and a ticket's price is the product of its
 * picks' prices. Stakes are 10..1000 and payouts are capped at 25000.
 *
 * <p>Kill lines are priced from a mean kill count that grows with the number of players in the
 * round, clamped to a small range. P(X > line) comes from that mean through a geometric tail.
 */
public final class MatchBook {

    public static final double HOUSE_EDGE = 0.06;
    public static final int MIN_STAKE = 10;
    public static final int MAX_STAKE = 1000;
    public static final int MAX_PAYOUT = 25_000;
    public static final int MAX_LEGS = 4;

    /** Scale factor for the expected kill count used to price kill lines. */
    public static final double KILL_RATE = 0.90;

    /** What a leg is on. */
    public enum Kind { WINNER, KILLS_OVER }

    public record Leg(Kind kind, UUID subject, int line) {

        public Leg {
            if (subject == null) throw new IllegalArgumentException("A bet needs someone to bet on");
            if (kind == Kind.KILLS_OVER && (line < 0 || line > 20)) {
                throw new IllegalArgumentException("Kill line must be 0..20");
            }
        }

        public static Leg winner(UUID player) {
            return new Leg(Kind.WINNER, player, 0);
        }

        public static Leg killsOver(UUID player, int line) {
            return new Leg(Kind.KILLS_OVER, player, line);
        }
    }

    public record Ticket(UUID bettor, List<Leg> legs, int stake, double odds) {

        public Ticket {
            if (legs.isEmpty() || legs.size() > MAX_LEGS) {
                throw new IllegalArgumentException("A ticket needs 1.." + MAX_LEGS + " picks");
            }
            if (stake < MIN_STAKE || stake > MAX_STAKE) {
                throw new IllegalArgumentException("Stake must be " + MIN_STAKE + ".." + MAX_STAKE);
            }
            long distinct = legs.stream().map(Leg::subject).distinct().count();
            if (distinct != legs.size()) {
                throw new IllegalArgumentException("A parlay needs a different player in every leg");
            }
            legs = List.copyOf(legs);
        }

        public boolean parlay() { return legs.size() > 1; }

        /** The payout if the ticket lands, capped. Always at least the stake. */
        public int payout() {
            return (int) Math.min(MAX_PAYOUT, Math.round(stake * odds));
        }

        public int profit() { return payout() - stake; }
    }

    /** What the game actually did, reduced to what bets can be about. */
    public record Outcome(UUID winner, Map<UUID, Integer> kills) {

        public Outcome { kills = Map.copyOf(kills); }

        public int killsOf(UUID player) { return kills.getOrDefault(player, 0); }
    }

    private MatchBook() {}

    /** Price of one leg with {@code playersInRound} fighting, vig included. */
    public static double odds(Leg leg, int playersInRound) {
        return Math.max(1.01, 1.0 / probability(leg, playersInRound) * (1.0 - HOUSE_EDGE));
    }

    /** Price of a ticket: the product of its legs' prices. */
    public static double odds(List<Leg> legs, int playersInRound) {
        if (legs.isEmpty() || legs.size() > MAX_LEGS) {
            throw new IllegalArgumentException("A ticket needs 1.." + MAX_LEGS + " picks");
        }
        double product = 1.0;
        for (Leg leg : legs) product *= odds(leg, playersInRound);
        return product;
    }

    public static Ticket place(UUID bettor, List<Leg> legs, int stake, int playersInRound) {
        return new Ticket(bettor, legs, stake, odds(legs, playersInRound));
    }

    public static double probability(Leg leg, int playersInRound) {
        if (playersInRound < 2) throw new IllegalArgumentException("A round needs two players to bet on");
        if (leg.kind() == Kind.WINNER) return 1.0 / playersInRound;

        // Mean kills grow with the number of other fighters, clamped to 0.4..2.5.
        double mean = Math.min(2.5, Math.max(0.4, KILL_RATE * (playersInRound - 1) / 3.0));
        // Geometric tail: P(X > line) with X ~ Geometric on {0,1,2,...} of this mean.
        double pOverLine = Math.pow(mean / (1.0 + mean), leg.line() + 1);
        // Clamp to 1%..95%.
        return Math.min(0.95, Math.max(0.01, pOverLine));
    }

    /** Does {@code leg} land against what actually happened? */
    public static boolean lands(Leg leg, Outcome outcome) {
        return switch (leg.kind()) {
            case WINNER -> leg.subject().equals(outcome.winner());
            case KILLS_OVER -> outcome.killsOf(leg.subject()) > leg.line();
        };
    }

    /** A parlay lands only when every leg does; one slip takes the whole ticket. */
    public static boolean wins(Ticket ticket, Outcome outcome) {
        for (Leg leg : ticket.legs()) {
            if (!lands(leg, outcome)) return false;
        }
        return true;
    }

    /** What this ticket pays out: its capped payout if it landed, nothing if not. */
    public static int settle(Ticket ticket, Outcome outcome) {
        return wins(ticket, outcome) ? ticket.payout() : 0;
    }

    /** Crystals owed to each bettor across all winning tickets. */
    public static Map<UUID, Integer> settleAll(List<Ticket> tickets, Outcome outcome) {
        Map<UUID, Integer> owed = new HashMap<>();
        for (Ticket ticket : tickets) {
            int payout = settle(ticket, outcome);
            if (payout > 0) owed.merge(ticket.bettor(), payout, Integer::sum);
        }
        return Map.copyOf(owed);
    }

    /** Kill lines on offer: 0 through 4. */
    public static List<Integer> killLines() {
        List<Integer> lines = new ArrayList<>();
        for (int line = 0; line <= 4; line++) lines.add(line);
        return List.copyOf(lines);
    }

}
