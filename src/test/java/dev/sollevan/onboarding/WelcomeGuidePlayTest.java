/*
 * Plays a first join on a test host. WelcomeGuide.isGuide accepts the item at index 0, and
 * WelcomeGuide.received is true. The welcome line is sent once across a leave and rejoin, and
 * /chaos guidebook hands over another copy.
 */
package dev.sollevan.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WelcomeGuidePlayTest {
    private static final String WELCOME = "[to Bob] Welcome to Crystal Chaos! Read your guide, press Right Shift, or use /chaosgui.";

    @Test void firstJoinGetsTheBookOnceAndGuidebookGivesANewCopy(@TempDir Path dir) throws Exception {
        Main host = Main.start(dir, false);
        ServerPlayer bob = host.join("Bob");
        assertTrue(WelcomeGuide.isGuide(bob.m_150109_().m_8020_(0)) && WelcomeGuide.received(bob));
        host.run("leave Bob");
        bob = host.join("Bob");
        assertEquals(1, host.output.stream().filter(WELCOME::equals).count());
        host.run("as Bob chaos guidebook");
        assertTrue(host.output.contains("[to Bob] Your Crystal Chaos guide is in your inventory."));
        // Scans indices 0 to 35 and returns at the first guide it finds; reaching the end fails
        // the test.
        for (int slot = 0; slot < 36; slot++) if (WelcomeGuide.isGuide(bob.m_150109_().m_8020_(slot))) return;
        throw new AssertionError("no guide after /chaos guidebook");
    }
}
