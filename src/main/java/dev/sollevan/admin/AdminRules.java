package dev.sollevan.admin;

import java.util.List;
import java.util.Locale;

/**
 * Pure decisions for the host controls: may this action run now, and what it
 * will do.
 */
public final class AdminRules {
    private AdminRules() {
    }

    /** The largest single Crystal adjustment a command may make in one go. */
    public static final int MAX_GRANT = 1_000_000;

    /**
     * The host levers.
     */
    public enum Action {
        /** {@code /chaos admin skip}: end the current phase now. */
        SKIP_PHASE,
        /** {@code /chaos admin battle}: jump to the final battle. */
        RUSH_TO_BATTLE,
        /** {@code /chaos admin end}: end the round and restore everyone. */
        END_ROUND,
        /** {@code /chaos admin sweep}: strip banned gear from the battle. */
        SWEEP_BANS,
        /** {@code /chaos admin crystals ... } and {@code /coins ...}. */
        MOVE_CRYSTALS
    }

    private static final List<String> BUILDING = List.of("preparing", "loot_preparing");

    /**
     * The reason a command must be refused, or {@code null} when it may run.
     *
     * The phase is given as a {@link dev.sollevan.round.RoundManager#phaseName()}
     * key rather than an enum.
     */
    public static String refuse(Action action, String phase, int playersInRound) {
        if (action == null) {
            return "No action given.";
        }
        String current = phase == null ? "idle" : phase.toLowerCase(Locale.ROOT).trim();
        /* Crystals can always be moved. */
        if (action == Action.MOVE_CRYSTALS) {
            return null;
        }
        if (current.equals("idle")) {
            return "No round is running.";
        }
        /* A running round can always be ended. */
        if (action == Action.END_ROUND) {
            return null;
        }
        if (BUILDING.contains(current)) {
            return "The battlefield is still being built. Wait for it to finish, or use /chaos admin end.";
        }
        if (action == Action.SWEEP_BANS && !current.equals("deathmatch")) {
            return "The gear sweep only applies to the final battle; anything goes while looting.";
        }
        if (action == Action.RUSH_TO_BATTLE) {
            if (current.equals("deathmatch")) {
                return "The final battle is already running.";
            }
            if (current.equals("victory")) {
                return "This round is already over.";
            }
            /* A battle needs at least two players. */
            if (playersInRound < 2) {
                return "A battle needs at least two players; this round has " + playersInRound + ".";
            }
        }
        if (action == Action.SKIP_PHASE && current.equals("victory")) {
            return "The round is already over; the celebration ends on its own.";
        }
        return null;
    }

    /** Convenience for callers that only need the yes/no. */
    public static boolean allows(Action action, String phase, int playersInRound) {
        return refuse(action, phase, playersInRound) == null;
    }

    /**
     * A Crystal adjustment clamped to what one command may do; zero is
     * rejected.
     */
    public static int clampGrant(int amount) {
        if (amount == 0) {
            throw new IllegalArgumentException("Give or take a number of Crystals, not zero.");
        }
        return Math.max(-MAX_GRANT, Math.min(MAX_GRANT, amount));
    }

    /**
     * A human sentence describing what will happen, shown before it happens.
     */
    public static String describe(Action action, String phase) {
        String current = phase == null ? "idle" : phase.toLowerCase(Locale.ROOT).trim();
        return switch (action) {
            case SKIP_PHASE -> "Ending the " + current + " phase now.";
            case RUSH_TO_BATTLE -> current.equals("looting")
                ? "Cutting looting short and starting the final battle."
                : "Skipping ahead to the final battle.";
            case END_ROUND -> "Ending the round and returning everyone's gear.";
            case SWEEP_BANS -> "Sweeping banned gear off everyone in the battle.";
            case MOVE_CRYSTALS -> "Adjusting Crystals.";
        };
    }
}
