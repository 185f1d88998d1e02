/*
 * Boots a host server in a temporary folder and checks in one pass that startup finishes, that two
 * named mixins were applied, and that the loot modifier manager yields the structure and
 * random-block modifiers in that order. Joins and commands then run in sequence on the shared
 * host. This lets the help text sent to Ann be checked against Bob's output lines. The loot pool
 * and report files are expected under the temporary folder after lootreport. Stopping comes last.
 */
package dev.sollevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.TransformingClassLoader;
import dev.sollevan.block.RandomBlockModifier;
import dev.sollevan.loot.StructureLootModifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.Main;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootTest {
    @Test
    void startsWithTheModLoadedAndAnswersTheConsole(@TempDir Path dir) throws Exception {
        Main host = Main.start(dir, true);
        // Only the last output line is checked, so any message printed after the ready line would
        // fail this; the whole output is the failure message.
        assertTrue(host.output.get(host.output.size() - 1).startsWith("Done! The server is ready"), host.output.toString());
        assertTrue(TransformingClassLoader.APPLIED.stream().anyMatch(line -> line.contains("LobbyNavigationMixin")));
        assertTrue(TransformingClassLoader.APPLIED.stream().anyMatch(line -> line.contains("RoundFireMixin")));
        List<IGlobalLootModifier> modifiers = LootModifierManager.load(BootTest.class.getClassLoader());
        // Exactly two modifiers, and order matters: the structure one first, the random-block one
        // second.
        assertEquals(2, modifiers.size());
        assertTrue(modifiers.get(0) instanceof StructureLootModifier && modifiers.get(1) instanceof RandomBlockModifier);

        for (String line : List.of("join Ann", "join Bob", "as Ann chaos help", "chaos lootreport")) host.run(line);
        assertTrue(host.output.contains("[to Ann] [Crystal Chaos] /chaos return — leave and restore your original loadout. /chaos recover — retry pending recovery."), host.output.toString());
        // Help goes only to the player who asked, so Bob must receive none of it.
        assertTrue(host.output.stream().noneMatch(line -> line.startsWith("[to Bob] [Crystal Chaos] /chaos")));
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("Crystal Chaos loot: ") && line.endsWith("Audit: config/sollevan/loot-report.json; 1 warnings.")));
        assertTrue(Files.isRegularFile(dir.resolve("config/sollevan/loot-pools.json")));
        assertTrue(Files.isRegularFile(dir.resolve("config/sollevan/loot-report.json")));
        host.run("stop");
        // The stop must both disconnect the remaining player and save the world.
        assertTrue(host.output.contains("Bob left the game") && host.output.contains("Stopped; the world is saved"));
    }
}
