/*
 * Boots one in-process server shared by both tests, with Ann as operator and Bob as a plain
 * player, then sends command lines, ticks the server and searches the captured output. Because the
 * host is shared, output from one test stays visible to the other.
 */
package dev.sollevan.fun;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FunPlayTest {
    @TempDir static Path dir;
    static Main host;

    @BeforeAll static void boot() throws Exception {
        host = Main.start(dir, false);
        for (String line : new String[] {"join Ann", "join Bob", "op Ann"}) host.run(line);
    }

    @Test void surpriseSuggestsAPresetAndArena() {
        host.run("as Bob chaos surprise");
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("[to Bob] [Crystal Chaos] Optional challenge suggestion: preset '")
                && line.contains("The host can use /chaos preset load ")));
    }

    @Test void hypeCountsDownForEveryoneNearby() {
        host.run("as Ann chaos hype");
        // 80 ticks let the countdown titles reach Bob. The second hype that follows straight away
        // must get the cooldown reply instead of starting another countdown.
        for (int i = 0; i < 80; i++) host.tick();
        assertTrue(host.output.contains("[to Bob] (title) 3") && host.output.contains("[to Bob] (title) Crystal Chaos!"));
        host.run("as Ann chaos hype");
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("[to Ann] [Crystal Chaos] Lobby hype is cooling down for ")));
    }
}
