/*
 * Unit checks of AdminRules on its own. Its refuse method takes an action, a phase name and a
 * player count, and returns null when allowed or a non-null reason otherwise. Its clampGrant
 * method bounds a grant to plus or minus MAX_GRANT and throws on zero.
 */
package dev.sollevan.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.sollevan.admin.AdminRules.Action;

import org.junit.jupiter.api.Test;

class AdminTest {

    @Test void idleAndBuildingRoundsOnlyAllowWhatIsSafe() {
        // Moving crystals is allowed even with a null phase and no players.
        assertNull(AdminRules.refuse(Action.MOVE_CRYSTALS, null, 0));
        assertNotNull(AdminRules.refuse(Action.END_ROUND, "idle", 4));
        // END_ROUND is refused when idle but allowed here with an upper-case phase name.
        assertNull(AdminRules.refuse(Action.END_ROUND, "PREPARING", 4));
        assertNotNull(AdminRules.refuse(Action.SKIP_PHASE, "loot_preparing", 4));
        // A null action yields a refusal rather than an exception.
        assertNotNull(AdminRules.refuse(null, "looting", 4));
    }

    @Test void battleLeversFollowThePhaseAndHeadcount() {
        assertNotNull(AdminRules.refuse(Action.SWEEP_BANS, "looting", 4));
        assertNull(AdminRules.refuse(Action.SWEEP_BANS, "deathmatch", 4));
        // Rushing to battle needs at least two players: a count of 2 passes, 1 is refused.
        assertNull(AdminRules.refuse(Action.RUSH_TO_BATTLE, "looting", 2));
        assertNotNull(AdminRules.refuse(Action.RUSH_TO_BATTLE, "looting", 1));
        assertNotNull(AdminRules.refuse(Action.RUSH_TO_BATTLE, "deathmatch", 4));
        assertNotNull(AdminRules.refuse(Action.RUSH_TO_BATTLE, "victory", 4));
        assertNotNull(AdminRules.refuse(Action.SKIP_PHASE, "victory", 4));
        assertNull(AdminRules.refuse(Action.SKIP_PHASE, "countdown", 1));
    }

    @Test void grantsAreClampedAndZeroIsRefused() {
        // The extremes clamp to the bound instead of overflowing, and a small negative passes
        // unchanged, so grants can also take away.
        assertEquals(AdminRules.MAX_GRANT, AdminRules.clampGrant(Integer.MAX_VALUE));
        assertEquals(-AdminRules.MAX_GRANT, AdminRules.clampGrant(Integer.MIN_VALUE));
        assertEquals(-5, AdminRules.clampGrant(-5));
        assertThrows(IllegalArgumentException.class, () -> AdminRules.clampGrant(0));
    }
}
