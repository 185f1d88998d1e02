/*
 * Hooks client screen events to put the crystal menus in place. opening swaps the vanilla title
 * screen for CrystalTitleScreen while the custom preference is on. initialized strips other
 * widgets from the crystal title screen, adds a Crystal Chaos button to the pause screen, and adds
 * an opt-in button to the plain title screen when the custom preference is off. fireOverlay shifts
 * the fire overlay when the low fire preference is set.
 */
package dev.sollevan.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrystalClientEvents {
    private CrystalClientEvents() {}

    /**
     * LOWEST priority runs after handlers of higher priority on the Forge bus, so the screen
     * chosen here is the one that stays.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void opening(ScreenEvent.Opening event) {
        // Skipping screens that are already CrystalTitleScreen stops the crystal screen from being
        // replaced by a fresh copy of itself.
        if (event.getNewScreen() instanceof TitleScreen && !(event.getNewScreen() instanceof CrystalTitleScreen)
                && MenuPreferences.custom()) {
            event.setNewScreen(new CrystalTitleScreen());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void initialized(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (screen instanceof CrystalTitleScreen) {
            // Strip everything other mods added, keeping only the crystal buttons.
            for (var listener : List.copyOf(event.getListenersList())) {
                if (!(listener instanceof CrystalButton)) event.removeListener(listener);
            }
            return;
        }
        if (screen instanceof PauseScreen) {
            event.addListener(new CrystalButton(8, 8, 108, 18, "Crystal Chaos", false,
                    button -> Minecraft.m_91087_().m_91152_(new RoundDashboardScreen(screen))));
            return;
        }
        // The exact class match leaves TitleScreen subclasses, the crystal screen included,
        // without this button.
        if (screen.getClass() == TitleScreen.class && !MenuPreferences.custom()) {
            event.addListener(new CrystalButton(8, 8, 108, 18, "Crystal menu", false, button -> {
                // The preference is saved before opening the screen, so later title screen
                // openings are also replaced by opening.
                MenuPreferences.setCustom(true);
                Minecraft.m_91087_().m_91152_(new CrystalTitleScreen());
            }));
        }
    }

    /** Low fire: the burning overlay is drawn lower, keeping the main view clear. */
    @SubscribeEvent
    public static void fireOverlay(RenderBlockScreenEffectEvent event) {
        if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.FIRE && MenuPreferences.lowFire()) {
            // The translation on the pose moves the fire overlay down by 0.3 units on the y axis.
            event.getPoseStack().m_252880_(0.0F, -0.3F, 0.0F);
        }
    }
}
