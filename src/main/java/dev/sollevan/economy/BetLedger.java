/*
 * Persists bet tickets as saved data by wrapping a BetState, and follows each ticket-changing call
 * with m_77762_. Callers change tickets through the ledger rather than the state. place records a
 * ticket, beginRound moves pending tickets live and hands back voided ones, and settle or
 * abandonRound closes the round. Saving writes both ticket lists as lists of compounds, and load
 * rebuilds them through BetState.replace, skipping any ticket that cannot be read.
 */
package dev.sollevan.economy;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps every pending and live {@link MatchBook} ticket in the overworld's saved data, so tickets survive a restart.
 */
public final class BetLedger extends SavedData {

    public static final String STORAGE_KEY = "sollevan_bets";
    private static final int SCHEMA = 1;

    /**
     * All ticket rules live in this BetState; the ledger adds persistence and the m_77762_ calls
     * around it.
     */
    private final BetState state = new BetState();

    /**
     * Hands load, the no-argument constructor and STORAGE_KEY to m_164861_, so the ledger is
     * looked up under that key.
     */
    public static BetLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(BetLedger::load, BetLedger::new, STORAGE_KEY);
    }

    public BetState state() {
        return state;
    }

    public List<MatchBook.Ticket> heldBy(UUID bettor) {
        return state.heldBy(bettor);
    }

    public int countOf(UUID bettor) {
        return state.countOf(bettor);
    }

    public int stakedOnThisRound() {
        return state.stakedOnThisRound();
    }

    /**
     * Checks pending and live tickets alike, since heldBy joins both lists; a WINNER leg on the
     * subject counts even inside a multi-leg ticket.
     */
    public boolean hasBackedWinner(UUID bettor, UUID subject) {
        return state.heldBy(bettor).stream().anyMatch(ticket -> ticket.legs().stream()
                .anyMatch(leg -> leg.kind() == MatchBook.Kind.WINNER && leg.subject().equals(subject)));
    }

    /** Only records the ticket; no Crystals move here. */
    public boolean place(MatchBook.Ticket ticket) {
        // A refusal, for a null ticket or a bettor at the cap, skips m_77762_, unlike the round
        // methods below, which call it even when nothing changed.
        boolean accepted = state.place(ticket);
        if (accepted) {
            m_77762_();
        }
        return accepted;
    }

    public List<MatchBook.Ticket> beginRound(Set<UUID> participants) {
        // The returned voided tickets are for the caller to refund; the ledger only drops them
        // from pending.
        List<MatchBook.Ticket> refunds = state.beginRound(participants);
        m_77762_();
        return refunds;
    }

    public Map<UUID, Integer> settle(MatchBook.Outcome outcome) {
        // The caller pays out the returned sums; losing stakes are gone once the state clears its
        // live list.
        Map<UUID, Integer> owed = state.settle(outcome);
        m_77762_();
        return owed;
    }

    public Map<UUID, Integer> settle(Set<UUID> winners, Map<UUID, Integer> killsByPlayer) {
        Map<UUID, Integer> owed = state.settle(winners, killsByPlayer);
        m_77762_();
        return owed;
    }

    public List<MatchBook.Ticket> abandonRound() {
        // Every live ticket comes back whole so its stake can be refunded, and the live list is
        // left empty.
        List<MatchBook.Ticket> refunds = state.abandonRound();
        m_77762_();
        return refunds;
    }

    public static BetLedger load(CompoundTag tag) {
        BetLedger ledger = new BetLedger();
        // 10 is the compound tag type
        ledger.state.replace(readTickets(tag.m_128437_("pending", 10)),
                readTickets(tag.m_128437_("live", 10)));
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes schema_version, pending and live; load reads back only the two lists, both taken
        // as copies from BetState.
        tag.m_128405_("schema_version", SCHEMA);
        tag.m_128365_("pending", writeTickets(state.pending()));
        tag.m_128365_("live", writeTickets(state.live()));
        return tag;
    }

    private static ListTag writeTickets(List<MatchBook.Ticket> tickets) {
        ListTag list = new ListTag();
        for (MatchBook.Ticket ticket : tickets) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("bettor", ticket.bettor());
            entry.m_128405_("stake", ticket.stake());
            entry.m_128347_("odds", ticket.odds());
            ListTag legs = new ListTag();
            for (MatchBook.Leg leg : ticket.legs()) {
                CompoundTag inner = new CompoundTag();
                // Kinds are stored by enum name, so renaming or removing a Kind constant makes
                // older saved tickets fail valueOf on load and be dropped.
                inner.m_128359_("kind", leg.kind().name());
                inner.m_128362_("subject", leg.subject());
                inner.m_128405_("line", leg.line());
                legs.add(inner);
            }
            entry.m_128365_("legs", legs);
            list.add(entry);
        }
        return list;
    }

    private static List<MatchBook.Ticket> readTickets(ListTag list) {
        List<MatchBook.Ticket> tickets = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Each ticket is read inside its own try, so one bad entry, such as an unknown kind
            // name making valueOf throw IllegalArgumentException, is logged and skipped while the
            // rest still load.
            try {
                List<MatchBook.Leg> legs = new ArrayList<>();
                ListTag legTags = entry.m_128437_("legs", 10);
                for (int j = 0; j < legTags.size(); j++) {
                    CompoundTag leg = legTags.m_128728_(j);
                    legs.add(new MatchBook.Leg(MatchBook.Kind.valueOf(leg.m_128461_("kind")),
                            leg.m_128342_("subject"), leg.m_128451_("line")));
                }
                tickets.add(new MatchBook.Ticket(entry.m_128342_("bettor"), legs, entry.m_128451_("stake"),
                        entry.m_128459_("odds")));
            } catch (RuntimeException unreadable) {
                LogUtils.getLogger().warn("Dropping an unreadable bet ticket: {}", unreadable.getMessage());
            }
        }
        return tickets;
    }
}
