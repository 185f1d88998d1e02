/*
 * Plays through the lobby on a live in-process server against a single shared player and level, so
 * the tests run in name order from d1 to d6. boot joins Ann, sends her to the lobby and runs 1200
 * ticks so that arrival and the plaza build are done before any check. The tests move Ann, post
 * Forge events directly, and read both the captured output lines and the text displays in the
 * lobby level.
 */
package dev.sollevan.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.MethodName.class)
class LobbyPlayTest {
    @TempDir static Path dir;
    static Main host;
    static ServerPlayer ann;
    static ServerLevel lobby;

    @BeforeAll
    static void boot() throws Exception {
        host = Main.start(dir, false);
        host.run("join Ann");
        host.run("as Ann lobby");
        // The 1200 ticks let the arrival finish and the plaza blocks be placed before d1 reads
        // them.
        ticks(1200);
        ann = host.player("Ann");
        lobby = host.server.m_129880_(ChaosLobby.DIMENSION);
    }

    @Test
    void d1ALoginArrivesOnTheBuiltPlaza() {
        assertTrue(said("[to Ann] Preparing your safe arrival") && said("[to Ann] (action bar) CRYSTAL PLAZA"));
        assertEquals(lobby, ann.m_9236_());
        // Three sample positions, one of them the arcade counter clicked in d3, must hold exactly
        // the block state that CrystalPlaza.cell computes for them.
        for (BlockPos pos : new BlockPos[] {new BlockPos(0, 98, 0), new BlockPos(-31, 99, 12), new BlockPos(20, 98, -9)})
            assertEquals(CrystalPlaza.cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), lobby.m_8055_(pos));
    }

    @Test
    void d2HotbarButtonsStayAndOpenWhatTheySay() {
        // Each of the first eight hotbar slots holds the button whose index equals that slot.
        for (int slot = 0; slot < 8; slot++) assertEquals(slot, LobbyHotbarService.slotIndexOf(ann.m_150109_().m_8020_(slot)));
        // A PICKUP click on menu slot 36 aims at the first hotbar button, which must still be in
        // place afterwards.
        ann.f_36095_.m_150399_(36, 0, ClickType.PICKUP, ann);
        assertEquals(0, LobbyHotbarService.slotIndexOf(ann.m_150109_().m_8020_(0)));
        // The map button is taken out of slot 2 and handed to the player call, which must return
        // null and leave the button back in slot 2.
        ItemStack map = ann.m_150109_().m_8020_(2);
        ann.m_150109_().m_6836_(2, ItemStack.f_41583_);
        assertEquals(null, ann.m_36176_(map, true));
        assertEquals(2, LobbyHotbarService.slotIndexOf(ann.m_150109_().m_8020_(2)));
        ann.m_150109_().f_35977_ = 3;
        // With slot 3 selected, the right-click event must come back cancelled, and after a flush
        // the games menu text has been sent.
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(ann, InteractionHand.MAIN_HAND)));
        host.flush();
        assertTrue(said("[to Ann] [Crystal Plaza] Waiting-room games"));
    }

    @Test
    void d3ArcadeCounterOpensItsMenuAndIsLabelled() {
        // The extra ticks give the arcade label time to appear among the text displays.
        ticks(100);
        assertTrue(texts().contains("CRYSTAL SLOTS"));
        // Ann is placed next to the counter at (-31, 99, 12) before clicking it. Closing the menu
        // at the end leaves nothing open for the later tests.
        ann.m_7678_(-30.5, 99, 9.5, 0, 0);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND, new BlockPos(-31, 99, 12), null));
        host.flush();
        assertTrue(said("[to Ann] (menu) Slot machine"));
        ann.m_6915_();
    }

    @Test
    void d4LobbyGamesRunAndKeepRecords() {
        host.run("as Ann lobby parkour");
        for (LobbyCourse.Pad pad : LobbyCourse.pads().subList(1, LobbyCourse.PAD_COUNT)) {
            // Each pad after the first is touched by standing half a block above it for one tick
            // and then on it for one tick, so the pads are reached in course order.
            ann.m_6034_(pad.standX(), pad.standY() + 0.5, pad.standZ());
            ticks(1);
            ann.m_6034_(pad.standX(), pad.standY(), pad.standZ());
            ticks(1);
        }
        assertTrue(said("[to Ann] [Crystal Plaza] Crystal Run finished in "));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(ann, LobbyGames.SMASH_CONSOLE));
        // For 620 ticks, every matching block in the 5 by 3 wall at z = 12 is struck once per
        // tick, giving the smash game hits to count.
        for (int tick = 0; tick < 620; tick++) {
            for (int x = -2; x <= 2; x++) for (int y = 99; y <= 101; y++)
                if (lobby.m_8055_(new BlockPos(x, y, 12)).m_60713_(Blocks.f_220859_))
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(ann, new BlockPos(x, y, 12)));
            ticks(1);
        }
        host.run("as Ann lobby records");
        // The records line must show a Crystal Run time that begins 0:0 and a smash count of at
        // least 1.
        assertTrue(host.output.stream().anyMatch(line -> line.matches("\\[to Ann] Your bests: Crystal Run 0:0.* Smash [1-9]\\d* hits")));
    }

    @Test
    void d5PodiumShowsTheWinners() {
        // Recording a completed round with Ann as the only winner, then waiting 600 ticks, lets
        // the podium text list her as #1.
        SolleVanMod.leaderboard().recordCompletedRound(Map.of(ann.m_20148_(), "Ann"), Set.of(ann.m_20148_()));
        ticks(600);
        assertTrue(texts().contains("#1 Ann"));
    }

    @Test
    void d6LobbyIsProtected() {
        // Each protection must cancel its event: damage, breaking the floor, placing above it,
        // using it from the off hand, and a TNT-strength explosion.
        host.run("damage Ann 5");
        assertTrue(said("Ann took no damage"));
        BlockPos floor = new BlockPos(3, 98, 3);
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(lobby, floor, lobby.m_8055_(floor), ann)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(lobby, floor.m_7494_(), Blocks.f_50472_.m_49966_(), ann)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.OFF_HAND, floor, null)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(lobby, new Explosion(lobby, null, 0, 99, 0, 4, Level.ExplosionInteraction.TNT))));
        BlockEvent.FluidPlaceBlockEvent fire = new BlockEvent.FluidPlaceBlockEvent(lobby, floor.m_7494_(), Blocks.f_50016_.m_49966_(), Blocks.f_50083_.m_49966_());
        // The fluid placement must be cancelled, and the event's new state must also pass the
        // final check.
        assertTrue(MinecraftForge.EVENT_BUS.post(fire) && fire.getNewState().m_60795_());
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    private static boolean said(String start) {
        return host.output.stream().anyMatch(line -> line.startsWith(start));
    }

    /**
     * Joins the saved text of every text display in the lobby level into one string, so a label
     * can be found anywhere in it.
     */
    private static String texts() {
        StringBuilder all = new StringBuilder();
        for (Display.TextDisplay display : lobby.m_143280_(EntityTypeTest.m_156916_(Display.TextDisplay.class), entity -> true))
            all.append(display.m_20240_(new CompoundTag()).m_128461_("text"));
        return all.toString();
    }
}
