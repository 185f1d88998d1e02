/*
 * Unit tests for ArenaBlueprint and MapVoteService with no server. A blueprint is built from a
 * version, an arena kind, a seed, a number and its pads, and it must reject layouts that cannot be
 * saved. A vote is started with options, eligible players, a start tick and a deadline tick. Votes
 * are then cast and finished with a supplied Random, which makes tie-breaks predictable. The three
 * player ids are fresh for each test instance.
 */
package dev.sollevan.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.ArenaLayout.Point;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ArenaTest {
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    /**
     * Fixes the current version, COLOSSEUM and 20, so tests vary only the seed and the pads.
     */
    private static ArenaBlueprint blueprint(long seed, Point... pads) {
        return new ArenaBlueprint(ArenaBlueprint.CURRENT_VERSION, ArenaKind.COLOSSEUM, seed, 20, List.of(pads));
    }

    private static MapVoteService.Option option(String id) {
        // Two pads five apart on layer 1 form a valid blueprint; the id also serves as the label.
        return new MapVoteService.Option(id, id, blueprint(1, new Point(0, 1, 0), new Point(5, 1, 0)));
    }

    @Test void blueprintRefusesUnsaveableLayouts() {
        List<Point> pads = List.of(new Point(0, 1, 0));
        // Each case breaks one rule: version 2, NATURAL kind, 11 in place of 20, no pads, a pad at
        // x 17, a pad at y 2, and two pads only three apart; x 16 and five apart pass elsewhere.
        assertThrows(IllegalArgumentException.class, () -> new ArenaBlueprint(2, ArenaKind.COLOSSEUM, 1, 20, pads));
        assertThrows(IllegalArgumentException.class, () -> new ArenaBlueprint(1, ArenaKind.NATURAL, 1, 20, pads));
        assertThrows(IllegalArgumentException.class, () -> new ArenaBlueprint(1, ArenaKind.COLOSSEUM, 1, 11, pads));
        assertThrows(IllegalArgumentException.class, () -> blueprint(1));
        assertThrows(IllegalArgumentException.class, () -> blueprint(1, new Point(17, 1, 0)));
        assertThrows(IllegalArgumentException.class, () -> blueprint(1, new Point(0, 2, 0)));
        assertThrows(IllegalArgumentException.class, () -> blueprint(1, new Point(0, 1, 0), new Point(3, 1, 0)));
    }

    @Test void blueprintIdFollowsItsRecipe() {
        Point pad = new Point(16, 1, 0);
        // The id is the same for the same inputs, changes with the seed, and is 24 characters
        // long.
        assertEquals(blueprint(7, pad).id(), blueprint(7, pad).id());
        assertNotEquals(blueprint(7, pad).id(), blueprint(8, pad).id());
        assertEquals(24, blueprint(7, pad).id().length());
    }

    @Test void voteStartRefusesBadBallots() {
        MapVoteService votes = new MapVoteService();
        MapVoteService.Option random = new MapVoteService.Option("random", "Random", null);
        MapVoteService.Option random2 = new MapVoteService.Option("any", "Any", null);
        // Refused starts: one option only, a repeated id, two options without blueprints, three
        // eligible players for this ballot, a deadline 10 ticks after start, and a label
        // containing a section sign; the accepted start below uses two players and deadline 200.
        assertThrows(IllegalArgumentException.class, () -> votes.start(List.of(option("x")), Set.of(a), 0, 200));
        assertThrows(IllegalArgumentException.class, () -> votes.start(List.of(option("x"), option("x")), Set.of(a), 0, 200));
        assertThrows(IllegalArgumentException.class, () -> votes.start(List.of(random, random2), Set.of(a), 0, 200));
        assertThrows(IllegalArgumentException.class, () -> votes.start(List.of(option("x"), random), Set.of(a, b, c), 0, 200));
        assertThrows(IllegalArgumentException.class, () -> votes.start(List.of(option("x"), random), Set.of(a), 0, 10));
        assertThrows(IllegalArgumentException.class, () -> new MapVoteService.Option("x", "\u00a7cRed", null));
        votes.start(List.of(option("x"), random), Set.of(a, b), 0, 200);
        // A second start while one is open is a state error, not an argument error.
        assertThrows(IllegalStateException.class, () -> votes.start(List.of(option("y"), random), Set.of(a), 0, 200));
    }

    @Test void ballotsCountOnlyEligibleVotesBeforeTheDeadline() {
        MapVoteService votes = new MapVoteService();
        votes.start(List.of(option("x"), option("y"), option("z")), Set.of(a, b), 100, 200);
        // Cast rejects a player outside the eligible set and an option id not on the ballot.
        assertThrows(IllegalArgumentException.class, () -> votes.cast(c, "x", 110));
        assertThrows(IllegalArgumentException.class, () -> votes.cast(a, "w", 110));
        votes.cast(a, "x", 110);
        // Ann's second vote replaces her first, so once Bob also picks y, y counts 2.
        votes.cast(a, "y", 120);
        votes.cast(b, "y", 130);
        // Tick 300 is the deadline: casting at it is refused, finishing at 299 is too early,
        // finishing at 300 works once only.
        assertThrows(IllegalStateException.class, () -> votes.cast(b, "z", 300));
        assertThrows(IllegalStateException.class, () -> votes.finish(299, new Random(1)));
        assertEquals(2, votes.snapshot(130).counts().get("y"));
        assertEquals("y", votes.finish(300, new Random(1)).id());
        assertThrows(IllegalStateException.class, () -> votes.finish(300, new Random(1)));
    }

    @Test void tiesAreBrokenAmongTheLeadersOnly() {
        MapVoteService votes = new MapVoteService();
        votes.start(List.of(option("x"), option("y"), option("z")), Set.of(a, b), 0, 20);
        votes.cast(a, "x", 0);
        votes.cast(b, "z", 0);
        // This Random always returns the last index of its bound, so of x and z, tied at one vote
        // each, z is chosen.
        Random last = new Random() {
            @Override public int nextInt(int bound) { return bound - 1; }
        };
        assertEquals("z", votes.finish(20, last).id());
    }
}
