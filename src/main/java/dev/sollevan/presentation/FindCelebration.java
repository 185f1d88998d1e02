/*
 * Plays feedback when a player finds an item of EPIC tier or higher, at most once per player every
 * 100 server ticks; LEGENDARY and higher also get a bold coloured message, a second sound and
 * particles.
 */
package dev.sollevan.presentation;

import dev.sollevan.loot.Tier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Feedback only; the loot itself is awarded elsewhere. */
public final class FindCelebration {
    /**
     * Server tick of each player's last celebration; instance state shared by every call, not
     * synchronized.
     */
    private final Map<UUID, Integer> lastCelebration = new HashMap<>();

    public void acquired(ServerPlayer player, Tier tier) {
        // Tier comparisons use declaration order, so reordering the Tier constants changes which
        // finds are celebrated.
        if (tier.ordinal() < Tier.EPIC.ordinal()) return;
        // Example: last celebration at 1000, a find at 1050 is suppressed, one at 1100 plays, and
        // one at 900 plays because the counter went backwards.
        int tick = player.m_20194_().m_129921_();
        Integer last = lastCelebration.get(player.m_20148_());
        // Five seconds, but newly-created and legitimately rewound counters
        // must not be suppressed by an old table entry.
        if (last != null && tick - last < 100 && tick >= last) return;
        // Keeps the table bounded by clearing it once it grows too large.
        if (lastCelebration.size() > 256) lastCelebration.clear();
        lastCelebration.put(player.m_20148_(), tick);
        boolean major = tier.ordinal() >= Tier.LEGENDARY.ordinal();
        SoundPlayer.play(player, major ? SoundCues.Moment.LEGENDARY_FIND : SoundCues.Moment.RARE_FIND);
        if (!major) return;
        // LEGENDARY is gold, MYTHIC red, and any other major tier light purple.
        ChatFormatting color = tier == Tier.LEGENDARY ? ChatFormatting.GOLD
                : tier == Tier.MYTHIC ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE;
        player.m_5661_(Component.m_237113_("✦ " + tier.name() + " FIND ✦")
                .m_130944_(color, ChatFormatting.BOLD), true);
        player.m_6330_(tier == Tier.CHAOS ? SoundEvents.f_12496_ : SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.6f, tier == Tier.MYTHIC ? 0.8f : 1.1f);
        player.m_284548_().m_8767_(tier == Tier.CHAOS
                        ? ParticleTypes.f_123810_ : ParticleTypes.f_123809_,
                player.m_20185_(), player.m_20186_() + 1.1, player.m_20189_(), 18, 0.5, 0.7, 0.5, 0.04);
    }
}
