/*
 * Exercises the round dashboard screen on one host where Ann uses the modded client and Bob does
 * not. The first test shows that chaosgui opens the dashboard only for Ann, without host controls
 * at first. They appear after she is made operator and chaosgui is sent again as a server command
 * for her, followed by a flush. The second test relies on that screen still being open. It sets
 * mode and arena, and saves and deletes a preset in the world's host settings file. It then starts
 * and stops a round.
 */
package dev.sollevan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardPlayTest {
    @TempDir static Path dir;
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        host = Main.start(dir, true);
        run("join Ann", "join Bob");
    }

    @Test @Order(1)
    void chaosguiOpensTheDashboardForTheModdedClientOnly() {
        run("as Ann chaosgui");
        // Ann is not an operator yet, so the dashboard offers no host controls.
        assertFalse(screen().currentState().canHost());
        run("click Close", "as Bob chaosgui", "op Ann", "as Ann chaos vote");
        assertTrue(host.output.contains("[to Bob] Install the updated Crystal Chaos pack to open the dashboard. Commands: /chaos help"));
        host.server.m_129892_().m_230957_(host.player("Ann").m_20203_(), "chaosgui");
        // The flush delivers the reopened dashboard before its state is read.
        host.flush();
        assertTrue(screen().currentState().canHost());
    }

    @Test @Order(2)
    void theTabsSetModeArenaPartyAndPresetsThenStartAndStopTheRound() throws Exception {
        run("click Block Roulette", "click Arenas", "click Frostkeep");
        assertEquals("randomblocks", SolleVanMod.rounds().hostSettings().mode());
        assertEquals("frostkeep", SolleVanMod.rounds().hostSettings().arena());
        // Applying the Chest Duos preset sets team size 2, which is checked after the round stops.
        run("click Presets", "click Chest Duos / 10 min", "click Save current setup");
        screen().f_169369_.stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().m_94144_("mine");
        run("click Save / replace");
        assertTrue(screen().currentState().presets().contains("mine"));
        Path file = dir.resolve("world/sollevan/host-settings.json");
        assertTrue(Files.readString(file).contains("\"mine\""));
        for (int i = 0; i < 3; i++) run("click Next");
        // Deleting takes two clicks, Delete and then the Delete preset confirmation.
        run("click Delete", "click Delete preset");
        assertFalse(screen().currentState().presets().contains("mine"));
        run("click Play", "click Review & start", "click Start now");
        assertTrue(screen().currentState().active());
        run("click Stop & restore");
        assertFalse(SolleVanMod.rounds().hasActiveRound());
        // The team size from the preset survives starting and stopping the round.
        assertEquals(2, SolleVanMod.rounds().hostSettings().teamSize());
    }

    private static RoundDashboardScreen screen() {
        return (RoundDashboardScreen) Minecraft.m_91087_().f_91080_;
    }

    private static void run(String... lines) {
        for (String line : lines) host.run(line);
    }
}
