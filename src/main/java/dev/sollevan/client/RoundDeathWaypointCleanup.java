/*
 * Runs a one-off removal of round death waypoints through RoundWaypointCleaner once request has
 * armed it, retrying on client ticks until the minimap session can be reached. request records the
 * current connection and opens a 300-tick window. tick makes a first attempt after 5 ticks and
 * then one every 20 ticks. Success, a connection change, expiry or a late failure resets the
 * shared static state through clear.
 */
package dev.sollevan.client;

import com.mojang.logging.LogUtils;

import dev.sollevan.integration.RoundWaypointCleaner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Removes round death waypoints from Xaero's minimap for the current server connection. */
@Mod.EventBusSubscriber(modid = "sollevan", value = Dist.CLIENT)
public final class RoundDeathWaypointCleanup {
    private static ClientPacketListener connection;
    private static int ticksRemaining;
    private static int delay;

    private RoundDeathWaypointCleanup() {
    }

    public static void request() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is armed without a connection or when the xaerominimap mod is absent, so later
        // ticks return at once.
        if (minecraft.m_91403_() == null || !ModList.get().isLoaded("xaerominimap")) return;
        connection = minecraft.m_91403_();
        ticksRemaining = 300;
        delay = 5;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ticksRemaining <= 0) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A different or missing connection means the request belongs to an earlier server, so it
        // is dropped rather than applied here.
        if (connection != minecraft.m_91403_()) {
            clear();
            return;
        }
        ticksRemaining--;
        // The pre-decrement counts this tick, and the window still ends if it runs out while
        // waiting for the delay or for f_91073_.
        if (--delay > 0 || minecraft.f_91073_ == null) {
            if (ticksRemaining == 0) clear();
            return;
        }
        delay = 20;
        try {
            // Minimap types are reached only by reflection, so a missing class or method lands in
            // the catch below.
            Class<?> sessionClass = Class.forName("xaero.common.XaeroMinimapSession");
            Object currentSession = sessionClass.getMethod("getCurrentSession").invoke(null);
            if (currentSession == null) {
                // A session that is not ready yet only ends the request once the window has fully
                // run out; otherwise the next attempt comes 20 ticks later.
                expireIfNeeded();
                return;
            }
            Object waypoints = currentSession.getClass().getMethod("getWaypointsManager").invoke(currentSession);
            if (waypoints == null) {
                expireIfNeeded();
                return;
            }
            RoundWaypointCleaner.Result result = RoundWaypointCleaner.clean(waypoints);
            LogUtils.getLogger().info(
                    "Crystal Chaos removed {} waypoints from {} map worlds on the current server.",
                    result.deathMarkersRemoved(), result.worldsChanged());
            // Clearing after one successful pass stops further cleanups until request is called
            // again.
            clear();
        } catch (ReflectiveOperationException | RuntimeException suppressed) {
            // Keep retrying quietly; give up with one warning near the end of the retry window.
            if (ticksRemaining < 20) {
                LogUtils.getLogger().warn(
                        "Crystal Chaos could not finish round death-waypoint cleanup; existing map data was retained.",
                        suppressed);
                clear();
            }
        }
    }

    private static void expireIfNeeded() {
        if (ticksRemaining <= 0) clear();
    }

    private static void clear() {
        connection = null;
        ticksRemaining = 0;
        delay = 0;
    }
}
