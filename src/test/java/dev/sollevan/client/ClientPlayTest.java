/*
 * Drives client screens and Forge render events on one booted host, with the ordered tests sharing
 * state. The first switches between the custom and standard title screens. It also checks that
 * preference changes reach the properties file, including the chest glow being turned off. The
 * third depends on that glow starting off. The second opens the dashboard by key and, after a
 * round, the spectator navigator. The fourth toggles low fire and watches the pose shifts. Draw
 * calls are counted through anonymous GuiGraphics and PoseStack subclasses.
 */
package dev.sollevan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sollevan.SolleVanMod;
import dev.sollevan.loot.Tier;
import dev.sollevan.presentation.SpectatorNavigator;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent.OverlayType;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientPlayTest {
    @TempDir static Path dir;
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        host = Main.start(dir, true);
    }

    @Test @Order(1)
    void titleScreenSwapsAndItsScreensKeepPreferencesOnDisk() throws Exception {
        assertEquals(CrystalTitleScreen.class, screen().getClass());
        // Each button label shows the current state, so clicking the glow button labelled on turns
        // it off.
        for (String line : List.of("click Guide", "click Visuals", "click Chest rarity glow: on", "click Back",
                "click Standard Minecraft menu")) host.run(line);
        assertTrue(said("Clicked [Standard Minecraft menu]; the client shows TitleScreen"));
        host.run("click Crystal menu");
        assertEquals(CrystalTitleScreen.class, screen().getClass());
        host.run("click Join friends");
        // Types a server address into the first edit box on the Join friends screen.
        screen().f_169369_.stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst()
                .orElseThrow().m_94144_("play.example.net:25570");
        host.run("click Save & join");
        assertTrue(said("Clicked [Save & join]; the client shows ConnectScreen \"Connecting to play.example.net:25570"));
        String saved = Files.readString(dir.resolve("config/sollevan/menu-preferences.properties"));
        // The colon appears escaped because Properties.store escapes colons in values.
        assertTrue(saved.contains("chestGlow=false") && saved.contains("custom=true")
                && saved.contains("address=play.example.net\\:25570"), saved);
    }

    @Test @Order(2)
    void rightShiftOpensTheDashboardAndASpectatorsNavigatorOpensTheWatchTab() {
        for (String line : List.of("join Ann", "join Bob", "join Cid", "press key.sollevan.dashboard")) host.run(line);
        assertEquals(RoundDashboardScreen.class, screen().getClass());
        for (String line : List.of("click Close", "op Ann", "as Ann chaos time 1", "as Ann chaos start")) host.run(line);
        // Waits up to 5000 ticks for the fight message before eliminating Ann.
        for (int i = 0; i < 5000 && !said("[to Ann] [Crystal Chaos] FIGHT!"); i++) host.tick();
        host.run("kill Ann");
        host.run("respawn Ann");
        for (int i = 0; i < 40; i++) host.tick();
        ServerPlayer ann = host.player("Ann");
        // After respawning, the eliminated Ann carries the spectator navigator item.
        assertTrue(ann.m_150109_().f_35974_.stream().anyMatch(SpectatorNavigator::isNavigator));
        host.run("press key.use");
        assertTrue(said("Pressed key.use; the client shows PartyActivitiesScreen"));
        // The round's end sends the waypoint-cleanup signal, which stays inert without Xaero's minimap.
        host.run("chaos stop");
        for (int i = 0; i < 100; i++) host.tick();
        // Stopping the round must announce the return of Ann's original gear.
        assertTrue(said("[to Ann] [Crystal Chaos] Your original gear"));
    }

    @Test @Order(3)
    void chaosLootInAChestIsOutlinedOnlyWithTheGlowOnAndItsTooltipTakesTheTierColour() {
        ServerPlayer ann = host.player("Ann");
        // The same legendary item sits in chest slot 4 and as a copy in the player's inventory, so
        // the fill count shows which one is outlined.
        ItemStack loot = SolleVanMod.loot().rollFromTier(Tier.LEGENDARY);
        SimpleContainer chest = new SimpleContainer(27);
        chest.m_6836_(4, loot);
        ann.m_150109_().m_6836_(0, loot.m_41777_());
        ChestMenu menu = new ChestMenu(MenuType.f_39959_, 1, ann.m_150109_(), chest, 3);
        // A one-element array so the anonymous subclass can increment the count.
        int[] fills = {0};
        GuiGraphics graphics = new GuiGraphics() {
            @Override public void m_280509_(int x1, int y1, int x2, int y2, int color) { fills[0]++; }
        };
        var render = new ContainerScreenEvent.Render.Foreground(
                new AbstractContainerScreen<>(menu, ann.m_150109_(), Component.m_237113_("Chest")) {}, graphics);
        MinecraftForge.EVENT_BUS.post(render);
        assertEquals(0, fills[0]); // the glow was switched off in Visuals & comfort
        MenuPreferences.toggleChestGlow();
        MinecraftForge.EVENT_BUS.post(render);
        assertEquals(9, fills[0]); // halo, border and notch around the one chest slot, not the player's copy
        RenderTooltipEvent.Color tooltip = new RenderTooltipEvent.Color(loot, 0, 0, 0);
        MinecraftForge.EVENT_BUS.post(tooltip);
        // The tooltip border start must take the legendary tier colour.
        assertEquals(0xFFFFC75D, tooltip.getBorderStart());
    }

    @Test @Order(4)
    void lowFireMovesOnlyTheFireOverlayDownWhileItIsOn() {
        List<Float> moves = new ArrayList<>();
        // Records every vertical translation, so the list shows exactly which overlays moved.
        PoseStack pose = new PoseStack() {
            @Override public void m_252880_(float x, float y, float z) { moves.add(y); }
        };
        for (String line : List.of("click Close", "press key.sollevan.dashboard", "click Visuals", "click Low fire: on")) {
            host.run(line);
        }
        // Clicking the button labelled on turned low fire off, so a fire overlay moves nothing.
        MinecraftForge.EVENT_BUS.post(new RenderBlockScreenEffectEvent(pose, OverlayType.FIRE));
        assertEquals(List.of(), moves);
        host.run("click Low fire: off");
        for (OverlayType type : OverlayType.values()) MinecraftForge.EVENT_BUS.post(new RenderBlockScreenEffectEvent(pose, type));
        // With low fire back on, all overlay types are posted and only the fire overlay records
        // one shift of -0.3.
        assertEquals(List.of(-0.3F), moves);
    }

    private static net.minecraft.client.gui.screens.Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /**
     * Prefix match against any output line.
     */
    private static boolean said(String start) {
        return host.output.stream().anyMatch(line -> line.startsWith(start));
    }
}
