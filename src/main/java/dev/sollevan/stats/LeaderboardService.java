/*
 * Server-side front for LeaderboardSavedData: each recording method fetches the data through
 * data() and forwards the call, and leaderboard and stats format chat Components from the stored
 * profiles. data() calls server.m_129783_().m_8895_().m_164861_ with LeaderboardSavedData::load,
 * the no-argument constructor and STORAGE_KEY on every use, so this class holds no reference to
 * the data itself.
 */
package dev.sollevan.stats;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class LeaderboardService {
    private final MinecraftServer server;

    public LeaderboardService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // The result is discarded; the call only makes the lookup run when the service is built
        // instead of at the first recorded event.
        data();
    }

    public LeaderboardSavedData data() {
        return server.m_129783_().m_8895_().m_164861_(
                LeaderboardSavedData::load,
                LeaderboardSavedData::new,
                LeaderboardSavedData.STORAGE_KEY);
    }

    public void recordKill(UUID playerId, String playerName) {
        data().recordKill(playerId, playerName);
    }

    public void recordDeath(UUID playerId, String playerName) {
        data().recordDeath(playerId, playerName);
    }

    public void recordCompletedRound(Map<UUID, String> roster, Set<UUID> winners) {
        data().recordCompletedRound(roster, winners);
    }

    /**
     * The metric is normalized first so the heading, the sort and the highlighted counter agree;
     * "Kills", for example, is shown and sorted as "wins".
     */
    public Component leaderboard(String metric) {
        String selected = LeaderboardSavedData.normalizeMetric(metric);
        // Only the first 10 ranked profiles are shown; deaths are never displayed.
        List<LeaderboardSavedData.Profile> top = data().ranked(selected).stream().limit(10L).toList();
        MutableComponent message = Component.m_237119_()
                .m_7220_(Component.m_237113_("Crystal Chaos leaderboard • " + selected)
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (top.isEmpty()) {
            // With no profiles stored, the heading is returned with a single gray notice line.
            return message.m_7220_(Component.m_237113_("\nNo recorded results yet.").m_130940_(ChatFormatting.GRAY));
        }
        for (int i = 0; i < top.size(); i++) {
            LeaderboardSavedData.Profile profile = top.get(i);
            // Ranks are shown from 1, so the first profile prints as "1. name — ".
            message.m_7220_(Component.m_237113_("\n" + (i + 1) + ". " + profile.name() + " — ")
                    .m_130940_(ChatFormatting.WHITE));
            message.m_7220_(counter(profile.wins(), "wins", selected));
            message.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY));
            message.m_7220_(counter(profile.kills(), "kills", selected));
            message.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY));
            message.m_7220_(counter(profile.rounds(), "rounds", selected));
        }
        return message;
    }

    public Component stats(ServerPlayer player) {
        // Uses profile(), so a player with no records sees zeros rather than an error; the
        // displayed name comes from player.m_36316_().getName(), not from the stored profile.
        LeaderboardSavedData.Profile profile = data().profile(player.m_20148_());
        return Component.m_237113_("Crystal Chaos stats • " + player.m_36316_().getName()
                + "\n" + profile.wins() + " wins · " + profile.kills() + " kills · "
                + profile.rounds() + " completed rounds")
                .m_130940_(ChatFormatting.AQUA);
    }

    private static Component counter(long count, String metric, String selected) {
        // The counter matching the selected metric is aqua and the other two are gray.
        return Component.m_237113_(count + " " + metric)
                .m_130940_(metric.equals(selected) ? ChatFormatting.AQUA : ChatFormatting.GRAY);
    }
}
