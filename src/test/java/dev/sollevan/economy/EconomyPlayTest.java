/*
 * Plays the coin economy through chest menus and console commands on one host, where Ann is an
 * operator with 5000 coins and Bob is not. The ordered tests share balances and history. The first
 * spends through menu clicks and the second moves Bob's balance by command. The third pays Bob's
 * bet when Ann wins a short round, and the fourth and fifth read the stats, leaderboards and
 * loadout that round leaves. The click helper presses a slot as a pickup and looks only at output
 * written after the click.
 */
package dev.sollevan.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.menu.MenuActions;
import java.nio.file.Path;
import net.minecraft.server.Main;
import net.minecraft.world.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EconomyPlayTest {
    @TempDir static Path dir;
    static Main host;

    @BeforeAll static void boot() throws Exception {
        host = Main.start(dir, false);
        for (String line : new String[] {"join Ann", "join Bob", "op Ann", "coins give Ann 5000"}) host.run(line);
    }

    @Test @Order(1) void menuButtonsOpenCratesBuyPerksSpinBetAndPickAPlaylist() {
        host.run("as Ann chaos crystals");
        // Each section is opened from a slot and then an entry in it is clicked; slots 22 and 49
        // are expected to reopen the Crystals menu between sections.
        click("Ann", 2, "Crates");
        click("Ann", 1, "Crates");
        click("Ann", 22, "Crystals");
        click("Ann", 3, "Perks");
        click("Ann", 1, "Perks");
        click("Ann", 49, "Crystals");
        click("Ann", 4, "Slot machine");
        click("Ann", 1, "Slot machine");
        click("Ann", 22, "Crystals");
        click("Ann", 5, "Match bets");
        click("Ann", 11, "Match bets");
        var ann = host.player("Ann").m_20148_();
        var reasons = CoinLedger.get(host.server).history(ann, 40).stream().map(Wallet.Entry::reason).toList();
        // The ledger reasons prove each spend went through: an iron crate, the loot_flight perk, a
        // slot spin and a bet.
        assertTrue(reasons.containsAll(java.util.List.of("crate:IRON", "perk:loot_flight", "slots", "bet")), reasons.toString());
        assertEquals(1, BetLedger.get(host.server).countOf(ann));
        assertTrue(said("[to Ann] [Crystal Chaos] Bought Wings of the Hoarder, armed for your next round."));
        host.run("as Ann chaos playlists");
        // A null title means no menu check; the pick is proved by the message Bob receives.
        click("Ann", 1, null);
        assertTrue(said("[to Bob] [Crystal Chaos] Ann picked the Classic Chaos playlist."));
    }

    @Test @Order(2) void coinsAndAdminCrystalsMoveBalancesForTheHostOnly() {
        for (String line : new String[] {"coins set Bob 100", "coins give Bob 50", "coins take Bob 30", "chaos admin crystals give Bob 5",
                "coins rain 10", "as Bob coins give Bob 99", "as Bob coins", "coins top", "coins reset Bob"}) host.run(line);
        // Bob's balance traced: set to 100, plus 50 is 150, minus 30 is 120, plus 5 admin crystals
        // is 125, plus 10 from the rain is 135; his own give command fails, and the reset below
        // takes 135 to 0.
        assertTrue(said("[to Bob] [Crystal Chaos] Bob has 135 Crystals."), host.output.toString());
        assertTrue(said("[to Bob] Incorrect argument for command"));
        assertTrue(said("2. Bob — 135"));
        assertTrue(said("[Crystal Chaos] Bob: 135 → 0 Crystals."));
    }

    @Test @Order(3) void aBetOnTheWinnerPaysWhenTheRoundEnds() {
        host.run("coins give Bob 100");
        host.run("as Bob chaos crystals");
        click("Bob", 5, "Match bets");
        click("Bob", 10, "Match bets");
        host.player("Ann").m_6915_();
        host.player("Bob").m_6915_();
        for (String line : new String[] {"as Ann chaos time 1", "as Ann chaos start"}) host.run(line);
        for (int i = 0; i < 3000 && !said("[to Bob] [Crystal Chaos] FIGHT!"); i++) host.tick();
        // A 1000-damage hit from Ann ends the round with her as the winner, which settles Bob's
        // bet and banks her reward.
        host.run("damage Bob 1000 by Ann");
        host.tick();
        assertTrue(said("[to Bob] [Crystal Chaos] Your bet came in: 188 Crystals."), host.output.toString());
        assertTrue(said("[to Ann] [Crystal Chaos] +40 Crystals banked from this round."));
    }

    @Test @Order(4) void leaderboardsAndStatsCountTheRound() {
        host.run("chaos leaderboard kills");
        host.run("as Bob chaos stats");
        // The counts come from the single round in the third test: Ann with one win and one kill,
        // Bob with one completed round and nothing else.
        assertTrue(said("1. Ann — 1 wins · 1 kills · 1 rounds"), host.output.toString());
        assertTrue(said("0 wins · 0 kills · 1 completed rounds"));
        MenuActions.openNamed(host.player("Ann"), "leaderboards", "wins");
        click("Ann", 7, "Leaderboards · rounds");
        // In the rounds leaderboard, slot 10 must name Ann in first place.
        assertEquals("#1 · Ann", host.player("Ann").f_36096_.m_38853_(10).m_7993_().m_41786_().getString());
    }

    @Test @Order(5) void loadoutShowsTheLastBattle() {
        host.run("as Bob chaos loadout Ann");
        // Bob looks up Ann's history, which holds the one round she won.
        assertTrue(said("[to Bob] Ann - last 1 round (1 won of 1 kept)"), host.output.toString());
        assertTrue(said("\n  WON · 1 kill · "));
    }

    private static void click(String name, int slot, String opens) {
        var player = host.player(name);
        int before = host.output.size();
        player.f_36096_.m_150399_(slot, 0, ClickType.PICKUP, player);
        host.flush();
        // The output slice from before the click is attached to the failure message.
        if (opens != null) assertTrue(host.output.subList(before, host.output.size()).stream().anyMatch(line -> line.startsWith("[to " + name + "] (menu) " + opens)),
                slot + " " + host.output.subList(before, host.output.size()));
    }

    private static boolean said(String text) {
        return host.output.stream().anyMatch(line -> line.contains(text));
    }
}
