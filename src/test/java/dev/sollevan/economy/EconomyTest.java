/*
 * Unit tests for the economy rules, run with no server: each test builds plain values and calls
 * the static rules or a fresh state object directly. MatchBook tickets are placed, priced and then
 * settled against an Outcome. SlotMachine and CrateTable are checked at their payout and pity
 * edges. Wallet, BetState and ProgressState are driven through call sequences whose order matters,
 * because each assertion reads the state left by the calls before it. The three random player ids
 * only need to differ from one another.
 */
package dev.sollevan.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.economy.MatchBook.Leg;
import dev.sollevan.economy.SlotMachine.Symbol;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EconomyTest {
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @Test void parlayPaysOnlyWhenEveryLegLands() {
        List<Leg> legs = List.of(Leg.winner(a), Leg.killsOver(b, 1));
        MatchBook.Ticket ticket = MatchBook.place(c, legs, 100, 4);
        // A parlay's odds are the product of each leg's odds at the same round size of 4, compared
        // within floating error.
        assertEquals(MatchBook.odds(legs.get(0), 4) * MatchBook.odds(legs.get(1), 4), ticket.odds(), 1e-9);
        // Winner a with b on 2 kills satisfies both legs, so the full payout is paid.
        assertEquals(ticket.payout(), MatchBook.settle(ticket, new MatchBook.Outcome(a, Map.of(b, 2))));
        // With b on exactly 1 kill, killsOver(b, 1) fails, so the kill line must be strictly
        // beaten. With winner b, the first leg fails even though b's 5 kills clear the line.
        assertEquals(0, MatchBook.settle(ticket, new MatchBook.Outcome(a, Map.of(b, 1))));
        assertEquals(0, MatchBook.settle(ticket, new MatchBook.Outcome(b, Map.of(b, 5))));
    }

    @Test void ticketsRefuseBadStakesRepeatsAndTinyRounds() {
        // Each call breaks one rule on its own. A stake of 5 is refused, while 10 is accepted
        // elsewhere in these tests. A second leg on the same player a is refused. A round size of
        // 1 is refused, while 3 is accepted. A kill line of 21 is refused, while 0 and 4 are
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> MatchBook.place(c, List.of(Leg.winner(a)), 5, 4));
        assertThrows(IllegalArgumentException.class, () -> MatchBook.place(c, List.of(Leg.winner(a), Leg.killsOver(a, 0)), 50, 4));
        assertThrows(IllegalArgumentException.class, () -> MatchBook.place(c, List.of(Leg.winner(a)), 50, 1));
        assertThrows(IllegalArgumentException.class, () -> Leg.killsOver(a, 21));
    }

    @Test void payoutIsCapped() {
        List<Leg> longShot = List.of(Leg.winner(a), Leg.winner(b), Leg.killsOver(c, 4));
        // Three legs compounded at a 64-player round with 1000 staked must come out exactly at
        // MAX_PAYOUT.
        assertEquals(MatchBook.MAX_PAYOUT, MatchBook.place(a, longShot, 1000, 64).payout());
    }

    @Test void slotMachinePaysTriplesAndPairsButNotCoalAndKeepsAnEdge() {
        // A CRYSTAL triple pays 2000 times the 10 stake. A GOLD pair split by IRON pays double, so
        // a pair counts even when its reels are not adjacent. COAL pays 0 both as a pair and as a
        // triple, and three different symbols pay 0.
        assertEquals(2000 * 10, SlotMachine.payout(10, Symbol.CRYSTAL, Symbol.CRYSTAL, Symbol.CRYSTAL));
        assertEquals(20, SlotMachine.payout(10, Symbol.GOLD, Symbol.IRON, Symbol.GOLD));
        assertEquals(0, SlotMachine.payout(10, Symbol.COAL, Symbol.IRON, Symbol.COAL));
        assertEquals(0, SlotMachine.payout(10, Symbol.COAL, Symbol.COAL, Symbol.COAL));
        assertEquals(0, SlotMachine.payout(10, Symbol.GOLD, Symbol.IRON, Symbol.DIAMOND));
        // A roll of 0.99999 maps to CRYSTAL. A return to player below 1.0 means the machine keeps
        // an edge. A spin staking 501 is refused.
        assertEquals(Symbol.CRYSTAL, SlotMachine.reel(0.99999));
        assertTrue(SlotMachine.returnToPlayer() < 1.0);
        assertThrows(IllegalArgumentException.class, () -> SlotMachine.spin(501, 0, 0, 0));
    }

    @Test void crateForcesAHeadlineOnceThePityCounterRunsOut() {
        CrateTable.Crate iron = CrateTable.crate(CrateTable.Grade.IRON);
        // With a roll of 0.0, an open at pity - 2 stays plain and an open at pity - 1 is forced to
        // a headline. A high roll of 0.9999 gives a headline with no misses counted at all.
        assertFalse(CrateTable.open(iron, iron.pity() - 2, 0.0).headline());
        assertTrue(CrateTable.open(iron, iron.pity() - 1, 0.0).headline());
        assertTrue(CrateTable.open(iron, 0, 0.9999).headline());
        // A pool whose only entry carries false in its last flag is refused. So are a 0 in the
        // third constructor argument and a 1 in the fourth, while 500 and 5 together with iron's
        // own entries are not the cause.
        List<CrateTable.Entry> plain = List.of(new CrateTable.Entry(new CrateTable.Reward(CrateTable.RewardKind.COINS, "c", "C", 1, false), 1));
        assertThrows(IllegalArgumentException.class, () -> new CrateTable.Crate(CrateTable.Grade.IRON, "Trap", 500, 5, plain));
        assertThrows(IllegalArgumentException.class, () -> new CrateTable.Crate(CrateTable.Grade.IRON, "Free", 0, 5, iron.entries()));
        assertThrows(IllegalArgumentException.class, () -> new CrateTable.Crate(CrateTable.Grade.IRON, "Now", 500, 1, iron.entries()));
    }

    @Test void walletNeverOverdrawsAndTransfersAllOrNothing() {
        Wallet wallet = new Wallet();
        wallet.earn(a, 100, "kill", 1);
        // Spending or sending 101 against a balance of 100 returns false and changes nothing. Both
        // balances stay put, and the history keeps only the earn, so a failed call adds no entry.
        assertFalse(wallet.spend(a, 101, "crate", 2));
        assertFalse(wallet.transfer(a, b, 101, "gift", 3));
        assertEquals(List.of(100L, 0L), List.of(wallet.balance(a), wallet.balance(b)));
        assertEquals(1, wallet.history(a, 10).size());
        // A transfer of 40 moves exactly 40, leaving 60 and 40. A self-transfer, a zero earn and a
        // negative restore throw rather than returning false.
        assertTrue(wallet.transfer(a, b, 40, "gift", 4));
        assertEquals(List.of(60L, 40L), List.of(wallet.balance(a), wallet.balance(b)));
        assertThrows(IllegalArgumentException.class, () -> wallet.transfer(a, a, 1, "self", 5));
        assertThrows(IllegalArgumentException.class, () -> wallet.earn(a, 0, "nothing", 5));
        assertThrows(IllegalArgumentException.class, () -> wallet.restore(a, -1L));
    }

    @Test void walletClampsAtTheCeilingAndKeepsRecentHistory() {
        Wallet wallet = new Wallet();
        wallet.setBalance(a, Wallet.MAX_BALANCE - 5, "admin", 0);
        // Starting 5 below MAX_BALANCE, earning 100 returns the clamped balance and records a
        // delta of 5, the amount actually added.
        assertEquals(Wallet.MAX_BALANCE, wallet.earn(a, 100, "win", 1));
        assertEquals(5, wallet.history(a, 1).get(0).delta());
        // HISTORY_PER_PLAYER + 5 spends overflow the per-player history. A request for 100 entries
        // is held to the cap, and the newest entry comes first, so the first entry is spin
        // HISTORY_PER_PLAYER + 4.
        for (int i = 0; i < Wallet.HISTORY_PER_PLAYER + 5; i++) wallet.spend(a, 1, "spin " + i, 2 + i);
        assertEquals(Wallet.HISTORY_PER_PLAYER, wallet.history(a, 100).size());
        assertEquals("spin " + (Wallet.HISTORY_PER_PLAYER + 4), wallet.history(a, 1).get(0).reason());
    }

    @Test void betsAreLimitedVoidedForAbsentPlayersAndSettledPerLeg() {
        BetState bets = new BetState();
        MatchBook.Ticket onA = MatchBook.place(c, List.of(Leg.winner(a)), 10, 3);
        MatchBook.Ticket onB = MatchBook.place(c, List.of(Leg.killsOver(b, 0)), 20, 3);
        MatchBook.Ticket absent = MatchBook.place(c, List.of(Leg.winner(UUID.randomUUID())), 30, 3);
        // Five placements by c succeed, counting onA three times, and the sixth placement is
        // refused.
        assertTrue(bets.place(onA) && bets.place(onB) && bets.place(absent) && bets.place(onA) && bets.place(onA));
        assertFalse(bets.place(onB));
        // With five tickets held, cancel(c, 5) fails, while cancel(c, 4) and cancel(c, 3) succeed.
        assertFalse(bets.cancel(c, 5));
        assertTrue(bets.cancel(c, 4));
        assertTrue(bets.cancel(c, 3));
        // With a, b and c present, only the ticket on an unknown player is returned. The staked
        // total then reads 30, which is 10 on onA plus 20 on onB, so exactly one copy of onA
        // survives the two cancels.
        assertEquals(List.of(absent), bets.beginRound(Set.of(a, b, c)));
        assertEquals(30, bets.stakedOnThisRound());
        // With winners {b} and b on 1 kill, killsOver(b, 0) lands and c is paid onB's payout,
        // while onA pays nothing. Settling leaves no live tickets.
        assertEquals(Map.of(c, onB.payout()), bets.settle(Set.of(b), Map.of(b, 1)));
        assertEquals(List.of(), bets.live());
    }

    @Test void perkChargesAreCappedArmedOnlyWhenHeldAndSpentOnce() {
        ProgressState progress = new ProgressState();
        // Arming fails with no charge held. Grants succeed up to MAX_CHARGES and the next grant is
        // refused. Arming and then consuming spends exactly one charge, and a second consume finds
        // nothing armed.
        assertFalse(progress.arm(a, "iron_hide"));
        for (int i = 0; i < ProgressState.MAX_CHARGES; i++) assertTrue(progress.grant(a, "iron_hide"));
        assertFalse(progress.grant(a, "iron_hide"));
        assertTrue(progress.arm(a, "iron_hide"));
        assertEquals(Optional.of("iron_hide"), progress.consumeArmed(a));
        assertEquals(Optional.empty(), progress.consumeArmed(a));
        assertEquals(ProgressState.MAX_CHARGES - 1, progress.charges(a, "iron_hide"));
        // Restore clamps 9 charges down to MAX_CHARGES and reports nothing armed even though a
        // name was passed. The GOLD crate counter of 3 is kept as given: a plain open makes it 4
        // and a headline open resets it to 0.
        progress.restore(b, Map.of("second_wind", 9), "fleet_footed", Map.of("GOLD", 3));
        assertEquals(ProgressState.MAX_CHARGES, progress.charges(b, "second_wind"));
        assertEquals(Optional.empty(), progress.armed(b));
        progress.recordCrate(b, "GOLD", false);
        assertEquals(4, progress.sinceHeadline(b, "GOLD"));
        progress.recordCrate(b, "GOLD", true);
        assertEquals(0, progress.sinceHeadline(b, "GOLD"));
    }
}
