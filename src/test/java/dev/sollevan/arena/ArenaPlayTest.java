/*
 * Plays the map vote and spectator features on one booted host with three joined players, Ann an
 * operator. The two ordered tests share that host. The first casts votes, one through the party
 * activities screen, and waits past the deadline for the winner. The second starts a short round
 * and kills Ann so she can watch from the screen. It then stars and unstars the finished
 * battlefield on disk. The screen helper casts whatever screen the client shows, so another open
 * screen makes it fail.
 */
package dev.sollevan.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import dev.sollevan.client.PartyActivitiesScreen;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArenaPlayTest {
    @TempDir static Path dir;
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        host = Main.start(dir, true);
        for (String line : new String[] {"join Ann", "join Bob", "join Cat", "op Ann"}) host.run(line);
    }

    @Test @Order(1)
    void theMapVoteIsCastFromTheScreenAndDecidedAtItsDeadline() {
        run("as Ann chaos maps", "as Ann chaos vote begin");
        // Lets the vote screen open before the click is sent to it.
        ticks(25);
        run("click Surprise me");
        assertEquals("random", screen().currentState().myVote());
        // Cat votes for an id that is not on the ballot and is answered with a refusal.
        run("as Ann chaos vote fresh_0", "as Bob chaos vote fresh_0", "as Cat chaos vote nowhere");
        assertTrue(host.output.contains("[to Cat] That battlefield is not on this ballot."));
        // 600 ticks run past the deadline; the winner is taken as the label of the first option on
        // the screen and must match Bob's chat and the selected blueprint.
        ticks(600);
        String winner = screen().currentState().options().get(0).label();
        assertTrue(host.output.contains("[to Bob] [Crystal Chaos] Map vote winner: " + winner + ". The host can start when everyone is ready."));
        assertEquals(winner, SolleVanMod.rounds().selectedBlueprint().title());
    }

    @Test @Order(2)
    void aSpectatorWatchesFromTheScreenAndAFinishedBattlefieldIsStarredThenUnstarred() throws Exception {
        run("as Ann chaos time 1", "as Ann chaos start");
        // Waits up to 3000 ticks for the fight message so the round is in battle before Ann dies.
        for (int i = 0; i < 3000 && host.output.stream().noneMatch(line -> line.startsWith("[to Ann] [Crystal Chaos] FIGHT!")); i++) host.tick();
        run("kill Ann", "respawn Ann", "as Ann chaos watch");
        ticks(40);
        run("click Bob");
        assertEquals("Finding a safe viewing position near that player.", screen().currentState().feedback());
        run("kill Bob", "as Ann chaos favorite");
        Path file = dir.resolve("world/sollevan/arena-favorites.json");
        assertTrue(Files.readString(file).contains(host.player("Ann").m_20148_().toString()));
        // Clicking - in the Favorites list removes the star, after which no starredBy entry
        // remains in the file.
        run("as Ann chaos maps", "click Favorites", "click -");
        assertFalse(Files.readString(file).contains("starredBy"));
    }

    private static PartyActivitiesScreen screen() {
        return (PartyActivitiesScreen) Minecraft.m_91087_().f_91080_;
    }

    private static void run(String... lines) {
        for (String line : lines) host.run(line);
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }
}
