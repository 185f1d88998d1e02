/*
 * Drives a live round through host-only admin levers in phase order: skip takes looting to
 * preparing, battle takes preparing to deathmatch, then a ban sweep and end reach victory. Each
 * wait loop ticks at most 2000 times, and one tick after skip and battle lets the change apply
 * before the phase is read.
 */
package dev.sollevan.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import java.nio.file.Path;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminPlayTest {
    @Test void hostLeversDriveARunningRound(@TempDir Path dir) throws Exception {
        Main host = Main.start(dir, false);
        for (String line : new String[] {"join Ann", "join Bob", "op Ann", "as Ann chaos admin", "as Ann chaos start"}) host.run(line);
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("[to Ann] [Crystal Chaos] Host controls:\n")));
        // Bounded wait; if looting is never reached the skip assertion fails instead of the test
        // hanging.
        for (int i = 0; i < 2000 && !phase().equals("looting"); i++) host.tick();
        host.run("as Ann chaos admin skip");
        host.tick();
        assertEquals("preparing", phase());
        for (int i = 0; i < 2000 && phase().equals("preparing"); i++) host.tick();
        host.run("as Ann chaos admin battle");
        host.tick();
        assertEquals("deathmatch", phase());
        host.run("as Ann chaos admin sweep");
        assertTrue(host.output.contains("[to Ann] [Crystal Chaos] Gear sweep: nobody was carrying anything banned."));
        host.run("as Ann chaos admin end");
        // No tick after end: victory is expected at once, unlike after skip and battle.
        assertEquals("victory", phase());
    }

    private static String phase() { return SolleVanMod.rounds().phaseName(); }
}
