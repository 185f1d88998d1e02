/*
 * Keeps two float values at zero in server levels that WorldTheme owns or that RoundSafety treats
 * as the lobby. The static tick method resolves every WorldTheme dimension from the server, and
 * levelTick handles each server level on its own tick events; both paths reach clear.
 */
package dev.sollevan.world;

import dev.sollevan.round.RoundSafety;
import dev.sollevan.round.WorldTheme;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class RoundWorldWeather {
    private RoundWorldWeather() {}

    public static void tick(MinecraftServer server) {
        // Keys for which m_129880_ returns null are skipped, so absent dimensions are ignored.
        for (ResourceKey<Level> key : WorldTheme.dimensions()) {
            ServerLevel level = server.m_129880_(key);
            if (level != null) clear(level);
        }
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        // Non-server levels fail this check and are left untouched.
        if (event.level instanceof ServerLevel level) clear(level);
    }

    private static void clear(ServerLevel level) {
        if (!WorldTheme.owns(level.m_46472_()) && !RoundSafety.isLobby(level)) return;
        // Read before the setters below, so changed reflects the prior values at both arguments
        // 0.0 and 1.0.
        boolean changed = level.m_46722_(0.0F) != 0.0F || level.m_46722_(1.0F) != 0.0F
            || level.m_46661_(0.0F) != 0.0F || level.m_46661_(1.0F) != 0.0F;
        level.m_46734_(0.0F);
        level.m_46707_(0.0F);
        // When all four readings were already zero, nothing is sent, so repeated ticks produce no
        // packets.
        if (!changed) return;
        level.m_46465_();
        PlayerList players = level.m_7654_().m_6846_();
        players.m_11270_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132155_, 0.0F), level.m_46472_());
        players.m_11270_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, 0.0F), level.m_46472_());
        players.m_11270_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, 0.0F), level.m_46472_());
    }
}
