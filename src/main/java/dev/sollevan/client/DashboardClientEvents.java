/*
 * Adds a key mapping and a client-side `/chaosgui` command, both of which open a
 * `RoundDashboardScreen`. The nested `Registration` class listens on the mod bus and registers the
 * mapping. The outer class listens on the default game bus, where it registers the command and
 * polls the mapping once per client tick. The command and the key press each check two conditions
 * on the `Minecraft` instance before they set the screen.
 */
package dev.sollevan.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan", value = Dist.CLIENT)
public final class DashboardClientEvents {
    /** Opens the dashboard; right shift (GLFW key 344) by default. */
    private static final KeyMapping OPEN = new KeyMapping(
        "key.sollevan.dashboard",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        344,
        "key.categories.sollevan");

    private DashboardClientEvents() {}

    /**
     * Sets the screen only when both checked values are non-null; otherwise the call does nothing
     * and nothing is queued.
     */
    public static void open() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.m_91403_() != null) {
            minecraft.m_91152_(new RoundDashboardScreen(null));
        }
    }

    @Mod.EventBusSubscriber(
        modid = "sollevan",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            // `OPEN` is the same instance that `tick` polls, so the mapping has to be registered
            // here for those polls to see it.
            event.register(OPEN);
        }
    }

    /** Client-side {@code /chaosgui} command that opens the dashboard. */
    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("chaosgui").executes(context -> {
            // Handing `open` to the client's executor means the screen is set later as a queued
            // task, not from inside the command handler.
            Minecraft.m_91087_().execute(DashboardClientEvents::open);
            // Brigadier treats a positive return value as a successful command.
            return 1;
        }));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both the START and END phases, so filtering to END handles each
        // tick once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Loops while the mapping's check returns true, and tests both conditions again on every
        // pass before it opens a screen.
        while (OPEN.m_90859_()) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                minecraft.m_91152_(new RoundDashboardScreen(null));
            }
        }
    }
}
