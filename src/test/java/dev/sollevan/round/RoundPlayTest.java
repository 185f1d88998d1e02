/*
 * Plays a whole round between Ann and Bob with loot time 1. It waits for the battle and kills Bob
 * so Ann's team wins. It then lets the post-round vote go unanswered, after which both players
 * must be restored and sent to the lobby, with no round left active.
 */
package dev.sollevan.round;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoundPlayTest {
    @Test
    void aRoundRunsToItsWinnerRestoresEveryoneAndTheUnansweredVoteSendsThemToTheLobby(@TempDir Path dir) throws Exception {
        Main host = Main.start(dir, false);
        for (String line : List.of("join Ann", "join Bob", "op Ann", "as Ann chaos time 1", "as Ann chaos start")) host.run(line);
        // Allows up to 3000 ticks to reach FIGHT; on failure, the message shows all output.
        for (int i = 0; i < 3000 && !said(host, "[to Bob] [Crystal Chaos] FIGHT!"); i++) host.tick();
        assertTrue(said(host, "[to Bob] [Crystal Chaos] FIGHT!"), host.output.toString());
        host.run("kill Bob");
        host.tick();
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("[to Bob] [Crystal Chaos] Team ") && line.endsWith(" wins! Survivors: Ann")));
        host.run("respawn Bob");
        // 46 * 20 = 920 ticks, which this test expects to cover the unanswered vote and the
        // restore that follows.
        for (int i = 0; i < 46 * 20; i++) host.tick();
        assertTrue(said(host, "[to Bob] [Crystal Chaos] Your original gear, experience, effects, and location have been restored."));
        assertTrue(said(host, "[to Ann] [Crystal Chaos] Back to the lobby."));
        assertFalse(SolleVanMod.rounds().hasActiveRound());
    }

    private static boolean said(Main host, String start) {
        return host.output.stream().anyMatch(line -> line.startsWith(start));
    }
}
