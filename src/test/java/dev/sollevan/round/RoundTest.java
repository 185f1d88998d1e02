/*
 * Unit tests for round rules that need no server: voting and the countdown in PostRoundLoop, item
 * matching in BattleBans, attacker credit in CombatLogRules, and death counting and cooldown in
 * RoundRescueRules. Times are passed in as tick numbers, so each rule is checked at exact window
 * edges.
 */
package dev.sollevan.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RoundTest {
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @Test void postRoundPluralityWinsAndTiesGoToTheLobby() {
        // With no votes the winner is LOBBY, and a vote from someone outside the set is refused.
        // One REMATCH against one NEW_MAP is a tie, which also gives LOBBY. A second NEW_MAP wins
        // 2 to 1, and c switching to REMATCH replaces c's earlier vote, so REMATCH wins 2 to 1.
        PostRoundLoop loop = new PostRoundLoop(Set.of(a, b, c));
        assertEquals(PostRoundLoop.Choice.LOBBY, loop.winner());
        assertFalse(loop.vote(UUID.randomUUID(), PostRoundLoop.Choice.REMATCH));
        loop.vote(a, PostRoundLoop.Choice.REMATCH);
        loop.vote(b, PostRoundLoop.Choice.NEW_MAP);
        assertEquals(PostRoundLoop.Choice.LOBBY, loop.winner());
        loop.vote(c, PostRoundLoop.Choice.NEW_MAP);
        assertEquals(PostRoundLoop.Choice.NEW_MAP, loop.winner());
        loop.vote(c, PostRoundLoop.Choice.REMATCH);
        assertEquals(PostRoundLoop.Choice.REMATCH, loop.winner());
    }

    @Test void postRoundFinishesEarlyOnceEveryoneVoted() {
        PostRoundLoop loop = new PostRoundLoop(Set.of(a, b));
        // The timer stays at REVIEW_SECONDS until every voter has voted, then drops to
        // EARLY_FINISH_SECONDS. The third tickSecond is the one that reports the finish.
        loop.vote(a, PostRoundLoop.Choice.REMATCH);
        assertEquals(PostRoundLoop.REVIEW_SECONDS, loop.secondsRemaining());
        loop.vote(b, PostRoundLoop.Choice.REMATCH);
        assertEquals(PostRoundLoop.EARLY_FINISH_SECONDS, loop.secondsRemaining());
        assertFalse(loop.tickSecond());
        assertFalse(loop.tickSecond());
        assertTrue(loop.tickSecond());
    }

    @Test void postRoundWithNoVotesTimesOutToTheLobbyThenCloses() {
        PostRoundLoop loop = new PostRoundLoop(Set.of(a));
        // REVIEW_SECONDS - 1 calls return false and the next returns true. The unanswered loop
        // ends in LOBBY and then refuses votes. parse accepts padded, mixed-case text with a
        // space.
        for (int i = 1; i < PostRoundLoop.REVIEW_SECONDS; i++) assertFalse(loop.tickSecond());
        assertTrue(loop.tickSecond());
        assertEquals(Optional.of(PostRoundLoop.Choice.LOBBY), loop.outcome());
        assertFalse(loop.vote(a, PostRoundLoop.Choice.REMATCH));
        assertEquals(Optional.of(PostRoundLoop.Choice.CHANGE_MODE), PostRoundLoop.parse(" Change Mode "));
    }

    @Test void battleBanFragmentsWithoutANamespaceMatchTheItemPathOnly() {
        BattleBans bans = new BattleBans();
        // A fragment without a namespace matches on the item path, so jetpack bans both
        // ironjetpacks:jetpack and somemod:copper_jetpack, but not ironjetpacks:strap.
        assertTrue(bans.bannedInBattle("ironjetpacks:jetpack") && bans.bannedInBattle("somemod:copper_jetpack"));
        assertFalse(bans.bannedInBattle("ironjetpacks:strap"));
    }

    @Test void combatTagCreditsTheLastAttackerWithinTheWindow() {
        CombatLogRules rules = new CombatLogRules();
        // A player tagging themselves is not tracked. At 100 + COMBAT_TAG_TICKS, the last tick of
        // b's window, b is credited, and one tick later leaving no longer counts as a death. With
        // one tick left, the count rounds up to 1 second.
        rules.tag(a, a, 0);
        assertEquals(0, rules.tracked());
        rules.tag(a, b, 100);
        rules.tag(a, c, 50);
        assertEquals(Optional.of(b), rules.creditedKiller(a, 100 + CombatLogRules.COMBAT_TAG_TICKS));
        assertFalse(rules.leavingCountsAsADeath(a, 101 + CombatLogRules.COMBAT_TAG_TICKS));
        assertEquals(1, rules.secondsRemaining(a, 100 + CombatLogRules.COMBAT_TAG_TICKS - 1));
    }

    @Test void rescueIsOfferedOnTheThirdDeathInTheWindow() {
        RoundRescueRules rules = new RoundRescueRules();
        // At 5 + DEATH_WINDOW_TICKS the death at 0 has left the window, so only two deaths count.
        // The next death is the third inside the window and offers rescue, while a fourth does
        // not.
        assertFalse(rules.recordDeath(a, 0));
        assertFalse(rules.recordDeath(a, 10));
        assertFalse(rules.recordDeath(a, 5 + RoundRescueRules.DEATH_WINDOW_TICKS));
        assertTrue(rules.recordDeath(a, 6 + RoundRescueRules.DEATH_WINDOW_TICKS));
        assertFalse(rules.recordDeath(a, 7 + RoundRescueRules.DEATH_WINDOW_TICKS));
        // used at 1000 starts the cooldown: 5 ticks later, COOLDOWN_TICKS - 5 remain, and at
        // exactly 1000 + COOLDOWN_TICKS none remain.
        rules.used(a, 1000);
        assertEquals(RoundRescueRules.COOLDOWN_TICKS - 5, rules.cooldownRemaining(a, 1005));
        assertEquals(0, rules.cooldownRemaining(a, 1000 + RoundRescueRules.COOLDOWN_TICKS));
    }
}
