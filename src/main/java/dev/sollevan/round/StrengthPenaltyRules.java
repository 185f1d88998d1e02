/*
 * Decides each check whether a strength holder gets a level-0 slowness penalty, and whether that
 * penalty counts as owned afterwards. Only slowness at amplifier 0, lasting at most PENALTY_TICKS
 * and already owned, is treated as the penalty. Stronger, longer or unowned slowness is left alone
 * and ownership is dropped. Once strength ends, an owned penalty is removed.
 */
package dev.sollevan.round;

public final class StrengthPenaltyRules {
	public static final int PENALTY_TICKS = 41;

	private StrengthPenaltyRules() {
	}

	public enum Action {
		APPLY,
		REMOVE,
		NONE
	}

	public record Decision(Action action, boolean ownedAfter) {
	}

	public static Decision decide(boolean hasStrength, int slownessAmplifier, int slownessDuration, boolean owned) {
		// A negative amplifier means no slowness, so callers pass one when the effect is absent.
		boolean present = slownessAmplifier >= 0;
		boolean ours = present && owned && slownessAmplifier == 0 && slownessDuration <= PENALTY_TICKS;

		if (hasStrength) {
			if (!present) {
				return new Decision(Action.APPLY, true);
			}

			if (!owned) {
				return new Decision(Action.NONE, false);
			}

			if (slownessAmplifier > 0) {
				return new Decision(Action.NONE, false);
			}

			if (slownessDuration > PENALTY_TICKS) {
				return new Decision(Action.NONE, false);
			}

			// Owned, level 0, 30 ticks left with strength active gives APPLY, which refreshes it;
			// the same slowness after strength ends gives REMOVE.
			return new Decision(Action.APPLY, true);
		}

		return ours ? new Decision(Action.REMOVE, false) : new Decision(Action.NONE, false);
	}
}
