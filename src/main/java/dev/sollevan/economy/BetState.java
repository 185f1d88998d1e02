/*
 * Holds tickets in two lists, pending until a round begins and live until it is settled or
 * abandoned, and works out refunds and payouts without moving any currency itself. The expected
 * order is place and cancel while tickets are pending, then beginRound, then settle or
 * abandonRound; each of those last three empties the list it consumes. The list accessors hand out
 * copies, so callers cannot change the lists directly.
 */
package dev.sollevan.economy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Pending and live bet tickets and their settlement, free of any Minecraft types.
 */
public final class BetState {

    /** Most tickets, pending and live together, one bettor may hold. */
    public static final int MAX_OPEN_PER_PLAYER = 5;

    private final List<MatchBook.Ticket> pending = new ArrayList<>();
    private final List<MatchBook.Ticket> live = new ArrayList<>();

    public List<MatchBook.Ticket> pending() {
        return List.copyOf(pending);
    }

    public List<MatchBook.Ticket> live() {
        return List.copyOf(live);
    }

    public List<MatchBook.Ticket> heldBy(UUID bettor) {
        List<MatchBook.Ticket> held = new ArrayList<>();
        pending.stream().filter(ticket -> ticket.bettor().equals(bettor)).forEach(held::add);
        live.stream().filter(ticket -> ticket.bettor().equals(bettor)).forEach(held::add);
        return List.copyOf(held);
    }

    public int countOf(UUID bettor) {
        return heldBy(bettor).size();
    }

    public boolean place(MatchBook.Ticket ticket) {
        // The cap counts pending and live together: a bettor with three pending and two live
        // tickets is refused another.
        if (ticket == null || countOf(ticket.bettor()) >= MAX_OPEN_PER_PLAYER) {
            return false;
        }
        pending.add(ticket);
        return true;
    }

    /**
     * indexAmongTheirOwn counts only this bettor's pending tickets in insertion order, so with
     * pending [A1, B1, A2] bettor A's index 1 removes A2; live tickets cannot be cancelled.
     */
    public boolean cancel(UUID bettor, int indexAmongTheirOwn) {
        List<MatchBook.Ticket> mine = new ArrayList<>();
        for (MatchBook.Ticket ticket : pending) {
            if (ticket.bettor().equals(bettor)) {
                mine.add(ticket);
            }
        }
        if (indexAmongTheirOwn < 0 || indexAmongTheirOwn >= mine.size()) {
            return false;
        }
        return pending.remove(mine.get(indexAmongTheirOwn));
    }

    /**
     * Moves pending tickets to live. A ticket that names anybody not in the round is voided and returned for a
     * refund instead.
     */
    public List<MatchBook.Ticket> beginRound(Set<UUID> participants) {
        List<MatchBook.Ticket> voided = new ArrayList<>();
        for (MatchBook.Ticket ticket : List.copyOf(pending)) {
            // allMatch is true for an empty leg list, so a ticket with no legs goes live.
            boolean sound = ticket.legs().stream().allMatch(leg -> participants.contains(leg.subject()));
            if (sound) {
                live.add(ticket);
            } else {
                voided.add(ticket);
            }
        }
        // Every pending ticket has been either moved live or voided by now, so the list is cleared
        // in one step.
        pending.clear();
        return List.copyOf(voided);
    }

    public Map<UUID, Integer> settle(MatchBook.Outcome outcome) {
        // A null winner becomes an empty set, so no WINNER leg can land.
        return settle(outcome.winner() == null ? Set.of() : Set.of(outcome.winner()), outcome.kills());
    }

    /**
     * Settles every live ticket against the winners and kill counts and returns what each bettor is owed. A ticket
     * pays only if every leg lands.
     */
    public Map<UUID, Integer> settle(Set<UUID> winners, Map<UUID, Integer> killsByPlayer) {
        Set<UUID> won = winners == null ? Set.of() : winners;
        // Null inputs count as empty, and a player missing from the kill map counts as zero kills.
        Map<UUID, Integer> kills = killsByPlayer == null ? Map.of() : killsByPlayer;
        Map<UUID, Integer> owed = new HashMap<>();
        for (MatchBook.Ticket ticket : live) {
            boolean everyLegLands = ticket.legs().stream().allMatch(leg -> switch (leg.kind()) {
                case WINNER -> won.contains(leg.subject());
                // Strictly greater: a line of 3 needs 4 or more kills.
                case KILLS_OVER -> kills.getOrDefault(leg.subject(), 0) > leg.line();
            });
            if (everyLegLands) {
                // Winnings are summed per bettor, so two winning tickets paying 300 and 500 give
                // that bettor 800; bettors owed nothing are absent from the map.
                owed.merge(ticket.bettor(), ticket.payout(), Integer::sum);
            }
        }
        // Losing tickets are discarded along with the winners.
        live.clear();
        return Map.copyOf(owed);
    }

    public List<MatchBook.Ticket> abandonRound() {
        List<MatchBook.Ticket> refunds = List.copyOf(live);
        live.clear();
        return refunds;
    }

    public int stakedOnThisRound() {
        // Counts live stakes only, so it reads zero before beginRound and after settle or
        // abandonRound.
        return live.stream().mapToInt(MatchBook.Ticket::stake).sum();
    }

    /**
     * Used when loading: the per-player cap is not rechecked, and a null list leaves that side
     * empty.
     */
    public void replace(List<MatchBook.Ticket> pendingTickets, List<MatchBook.Ticket> liveTickets) {
        pending.clear();
        live.clear();
        if (pendingTickets != null) {
            pending.addAll(pendingTickets);
        }
        if (liveTickets != null) {
            live.addAll(liveTickets);
        }
    }
}
