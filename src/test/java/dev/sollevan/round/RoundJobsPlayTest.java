/*
 * Drives one shared test host through play scenarios in order: starting and stopping rounds,
 * saving host settings, looting-phase protections, battle rules, and recovery after the host
 * stops. The @Order values matter because state carries over between tests. Ann is made operator
 * once in boot, the third test starts a round that the fourth plays into battle, and the fifth
 * restarts the host in the same directory. Commands go through run, which also turns "tick" and
 * "tick N" into server ticks. Output is matched by prefix through said and until.
 */
package dev.sollevan.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import java.nio.file.Path;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoundJobsPlayTest {
    /**
     * Static, so the directory and the world saved in it outlive each test and are still there
     * when the last test starts a new host on it.
     */
    @TempDir static Path dir;
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        host = Main.start(dir, false);
        // Bob and Cid get items in boot so the restore checks have something to find afterwards,
        // and Ann is made operator.
        run("join Ann", "join Bob", "join Cid", "op Ann", "give Bob bread 5", "give Cid arrow 2");
    }

    @Test @Order(1)
    void randomRoundNeedsAnOperatorAndStopRoundRestoresEveryone() {
        // Bob is not an operator, so his request must leave no round active. Ann's request is
        // ticked once before she stops it.
        run("as Bob randomround");
        assertFalse(SolleVanMod.rounds().hasActiveRound());
        run("as Ann randomround", "tick", "as Ann stopround");
        assertTrue(said("[to Bob] [Crystal Chaos] Round stopped by the host."));
        assertFalse(SolleVanMod.rounds().hasActiveRound());
        assertOriginal(player("Bob"), Items.f_42406_);
    }

    @Test @Order(2)
    void hostSettingsCommandsSaveForTheNextRound() {
        // Each command changes only the saved settings, and the summary line checked next reflects
        // all of them, including arena radius 40. The following line sets mode, teams and mutator
        // to structures, solo and off before the next test starts a round.
        run("as Ann chaos arena list", "as Ann chaos time 1", "as Ann chaos arena emberforge", "as Ann chaos mode chaos",
                "as Ann chaos teams 2", "as Ann chaos mutator speed");
        assertTrue(said("[to Ann] [Crystal Chaos] emberforge — Ember Forge: "));
        assertTrue(said("[to Ann] [Crystal Chaos] Loot 1m; battle 10m; countdown 10s; protection 5s; chaos; teams 2; arena emberforge (radius 40); mutator speed;"));
        run("as Ann chaos mode structures", "as Ann chaos teams solo", "as Ann chaos mutator off");
    }

    @Test @Order(3)
    void lootingKeepsPlayersSafeAndInTheirRound() {
        run("as Ann chaos start");
        // Waits up to 3000 ticks for the GO line, which this test takes as the start of looting.
        until("[to Bob] [Crystal Chaos] GO!");
        ServerPlayer bob = player("Bob");
        ServerLevel round = bob.m_284548_();
        var from = bob.m_20183_();
        // The position after relocation is compared with the start against 80 * 80, and the later
        // chaos stuck request must be answered with the cooldown notice.
        run("as Bob stuck", "tick 100", "as Bob chaos stuck");
        assertTrue(bob.m_20183_().m_123331_(from) > 80 * 80 && said("[to Bob] [Crystal Chaos] Safe relocation is ready again in"));
        run("damage Bob 4 by Ann");
        // EVENT_BUS.post returns true when the event was cancelled. A break at Bob's own position
        // goes through, while one 5000 blocks along x from the start is cancelled.
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(round, bob.m_20183_(), round.m_8055_(bob.m_20183_()), bob)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(round, from.m_7918_(5000, 0, 0), round.m_8055_(from), bob)));
        // These three calls move Bob to the level from host.server.m_129783_(), set 3 through
        // m_36324_(), and pass 1.0F on the round level. After one tick, the assertion expects
        // health 20, the round level, 20 and 0 again.
        bob.m_8999_(host.server.m_129783_(), 0, 80, 0, 0, 0);
        bob.m_36324_().m_38705_(3);
        round.m_46734_(1.0F);
        run("tick");
        assertTrue(bob.m_21223_() == 20 && bob.m_284548_() == round && bob.m_36324_().m_38702_() == 20 && round.m_46722_(1) == 0);
        int joined = 0;
        // Five mobs are added at Bob's position, but the count of successful adds must equal
        // RoundSafetyEvents.LOCAL_MOB_CAP.
        for (int i = 0; i < 5; i++) {
            Mob zombie = EntityType.f_20501_.m_20615_(round);
            zombie.m_7678_(bob.m_20185_(), bob.m_20186_(), bob.m_20189_(), 0, 0);
            if (round.m_7967_(zombie)) joined++;
        }
        assertEquals(RoundSafetyEvents.LOCAL_MOB_CAP, joined);
        // Cid dies, respawns, leaves and rejoins. Afterwards the round level must hold no item
        // entities, and Cid must be welcomed back into the round level holding Items.f_42390_.
        run("kill Cid", "respawn Cid", "tick 100", "leave Cid", "join Cid", "tick 100");
        assertTrue(round.m_8583_().stream().noneMatch(entity -> entity instanceof ItemEntity));
        assertTrue(said("[to Cid] [Crystal Chaos] Welcome back!") && player("Cid").m_284548_() == round);
        assertTrue(has(player("Cid"), Items.f_42390_));
        // chaos return takes Cid out: Ann hears that 2 remain, and Cid ends up in the host's level
        // with Items.f_42412_.
        run("as Cid chaos return");
        assertTrue(said("[to Ann] [Crystal Chaos] Cid left the round. 2 remain."));
        assertOriginal(player("Cid"), Items.f_42412_);
    }

    @Test @Order(4)
    void battleScalesDamageSlowsStrengthAndDropsTheLoserGear() {
        // Continues the round started in the previous test until the FIGHT line.
        until("[to Bob] [Crystal Chaos] FIGHT!");
        ServerPlayer ann = player("Ann"), bob = player("Bob");
        // Health and m_6103_() are summed so the check holds however the loss is split. 4 damage
        // from Ann must remove 8, so battle doubles it.
        float before = bob.m_21223_() + bob.m_6103_();
        run("damage Bob 4 by Ann");
        assertEquals(before - 8, bob.m_21223_() + bob.m_6103_(), 0.01);
        // Ann gets MobEffects.f_19600_ for 600 ticks, and 20 ticks later she must also have
        // MobEffects.f_19597_.
        ann.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 600, 0));
        run("tick 20");
        assertTrue(ann.m_21023_(MobEffects.f_19597_));
        run("kill Bob");
        // Bob's death must leave an item entity of Items.f_42390_ in his level. stopround then
        // returns him to his original state.
        assertTrue(bob.m_284548_().m_8583_().stream().anyMatch(entity -> entity instanceof ItemEntity item && item.m_32055_().m_150930_(Items.f_42390_)));
        run("respawn Bob", "as Ann stopround");
        assertOriginal(player("Bob"), Items.f_42406_);
    }

    @Test @Order(5)
    void theJournalRecoversAPlayerWhoLeftWhenTheHostStopped() throws Exception {
        run("as Ann chaos start");
        until("[to Bob] [Crystal Chaos] GO!");
        // Bob leaves mid-round and the host stops, so the round never restores him. A new host on
        // the same directory must restore him when he joins, and afterwards hasRecovery must be
        // false.
        run("leave Bob", "stop");
        host = Main.start(dir, false);
        run("join Bob");
        assertTrue(said("[to Bob] [Crystal Chaos] Your original gear, experience, effects, and location have been restored."));
        assertOriginal(player("Bob"), Items.f_42406_);
        assertFalse(SolleVanMod.rounds().hasRecovery(player("Bob")));
    }

    /**
     * Original state means being in the level from host.server.m_129783_() and holding the given
     * item anywhere in the inventory.
     */
    private static void assertOriginal(ServerPlayer player, Item kept) {
        assertTrue(player.m_284548_() == host.server.m_129783_() && has(player, kept));
    }

    private static boolean has(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) if (player.m_150109_().m_8020_(slot).m_150930_(item)) return true;
        return false;
    }

    private static ServerPlayer player(String name) {
        return host.player(name);
    }

    private static void run(String... lines) {
        for (String line : lines) {
            // "tick" runs one tick, and "tick 100" parses the text after the space as a count. Any
            // other line is a host command.
            if (line.startsWith("tick")) for (int i = line.equals("tick") ? 1 : Integer.parseInt(line.substring(5)); i > 0; i--) host.tick();
            else host.run(line);
        }
    }

    private static void until(String start) {
        // Only output after this point is searched, so a matching line from an earlier round
        // cannot end the wait. If the line never appears within 3000 ticks, the assertion fails
        // with the awaited text as its message.
        int from = host.output.size();
        for (int i = 0; i < 3000 && host.output.subList(from, host.output.size()).stream().noneMatch(line -> line.startsWith(start)); i++) host.tick();
        assertTrue(host.output.subList(from, host.output.size()).stream().anyMatch(line -> line.startsWith(start)), start);
    }

    private static boolean said(String start) {
        // Searches all output so far, across rounds, by prefix.
        return host.output.stream().anyMatch(line -> line.startsWith(start));
    }
}
