/*
 * Runs the host settings commands on one started host, with Ann as operator and Bob as a plain
 * player. It checks both the live HostSettings and world/sollevan/host-settings.json. The tests
 * share the host and its saved file, and MethodName ordering runs them by their c1 to c5 prefixes,
 * so each starts from what the previous one left.
 */
package dev.sollevan.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.MethodName.class)
class SettingsPlayTest {
    @TempDir static Path dir;
    static Main host;

    @BeforeAll static void boot() throws Exception {
        host = Main.start(dir, false);
        for (String line : new String[] {"join Ann", "join Bob", "op Ann"}) host.run(line);
    }

    private static HostSettings now() { return SolleVanMod.rounds().hostSettings(); }

    /**
     * Reads the file on disk, so the tests see what the store actually wrote.
     */
    private static String file() throws Exception { return Files.readString(dir.resolve("world/sollevan/host-settings.json")); }

    @Test void c1SettingsSetReloadReset() throws Exception {
        // Bob's set is refused, so loot stays at 45. Ann's value of 20 is then edited to 25 by
        // hand in the file; reload must pick that up, and reset must bring back the defaults.
        host.run("as Bob chaos settings set loot 20");
        assertEquals(45, now().lootMinutes());
        host.run("as Ann chaos settings set loot 20");
        // The replace matches only if the file writes the value as a quoted string with one space
        // after the colon. Otherwise nothing changes and the check for 25 fails.
        Files.writeString(dir.resolve("world/sollevan/host-settings.json"), file().replace("\"loot\": \"20\"", "\"loot\": \"25\""));
        host.run("as Ann chaos settings reload");
        assertEquals(25, now().lootMinutes());
        host.run("as Ann chaos settings reset");
        assertEquals(HostSettings.defaults(), now());
        host.run("as Bob chaos settings");
        // Bob may read the settings, and the reply must end with the current summary.
        assertTrue(host.output.contains("[to Bob] [Crystal Chaos] Phase: idle. Saved settings for the next round: "
                + now().summary()));
    }

    @Test void c2PresetsSaveLoadDeleteInTheWorldFile() throws Exception {
        host.run("as Ann chaos settings set teams 2");
        // The saved preset lands in the same JSON file. Loading quickplay sets loot to 20, and
        // loading my_night brings back the teams value of 2 set before saving.
        host.run("as Ann chaos preset save my_night");
        assertTrue(file().contains("\"my_night\""));
        host.run("as Ann chaos preset load quickplay");
        assertEquals(20, now().lootMinutes());
        host.run("as Ann chaos preset load my_night");
        assertEquals(2, now().teamSize());
        host.run("as Ann chaos preset delete my_night");
        assertFalse(file().contains("my_night"));
        host.run("as Bob chaos preset list");
        // Bob may list presets, and after the delete only the five built-ins are named, in this
        // order.
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("[to Bob] [Crystal Chaos] Presets: classic, quickplay, duos, mayhem, speedrun.")));
    }

    @Test void c3Drops() {
        host.run("as Ann chaos drops off");
        // The interval is kept while drops are off, and turning drops back on reports the 7
        // minutes.
        host.run("as Ann chaos drops interval 7");
        assertFalse(now().supplyDropsEnabled());
        host.run("as Ann chaos drops on");
        assertTrue(host.output.contains("[to Ann] [Crystal Chaos] Supply drops on, every 7 minutes. Saved for the next round."));
    }

    @Test void c4Party() {
        host.run("as Ann chaos party chaosduos");
        assertEquals(PartyPresets.settings("chaosduos"), now());
    }

    @Test void c5SpeedroundLoadsSpeedrunAndStarts() {
        // speedround both loads the speedrun preset and starts a round; chaos stop then ends it.
        host.run("as Ann speedround");
        assertTrue(SolleVanMod.rounds().hasActiveRound());
        assertEquals(SolleVanMod.rounds().hostSettingsStore().preset("speedrun"), now());
        host.run("as Ann chaos stop");
        assertFalse(SolleVanMod.rounds().hasActiveRound());
    }
}
