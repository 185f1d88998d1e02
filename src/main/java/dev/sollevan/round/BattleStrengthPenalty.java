/*
 * Adds and removes a penalty effect on players as StrengthPenaltyRules decides, and remembers
 * which effect instance it added per player. Each tick asks the rules what to do and passes
 * whether the effect present is still the one this class added. An add made elsewhere can drop
 * that ownership through externalApplication, and clear only removes the effect while it is still
 * the owned one.
 */
package dev.sollevan.round;

import dev.sollevan.SolleVanMod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies and removes the Slowness that {@link StrengthPenaltyRules} decides
 * on for players with Strength, tracking which Slowness instances it applied.
 */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class BattleStrengthPenalty {

    /**
     * Holds the exact instance added per player; checks compare by identity, so a replaced or
     * merged instance counts as not owned.
     */
    private final Map<UUID, MobEffectInstance> owned = new HashMap<>();
    /**
     * Set only while this class adds the effect, so externalApplication can tell its own add apart
     * from anyone else's.
     */
    private UUID applying;

    @SubscribeEvent
    public static void effectAdded(MobEffectEvent.Added event) {
        if (event.getEntity() instanceof ServerPlayer player
            && event.getEffectInstance().m_19544_() == MobEffects.f_19597_
            && SolleVanMod.rounds() != null) {
            SolleVanMod.rounds().onSlownessApplied(player);
        }
    }

    /**
     * Any add of the effect that this class is not making itself means the tracked instance may no
     * longer be the one on the player, so ownership is dropped.
     */
    void externalApplication(ServerPlayer player) {
        if (!player.m_20148_().equals(applying)) {
            owned.remove(player.m_20148_());
        }
    }

    void tick(ServerPlayer player) {
        UUID id = player.m_20148_();
        MobEffectInstance existing = player.m_21124_(MobEffects.f_19597_);
        StrengthPenaltyRules.Decision decision = StrengthPenaltyRules.decide(
            player.m_21023_(MobEffects.f_19600_),
            existing == null ? -1 : existing.m_19564_(),
            existing == null ? 0 : existing.m_19557_(),
            owned.get(id) == existing && existing != null);
        switch (decision.action()) {
            case APPLY -> {
                applying = id;
                // The finally block resets the marker even if the add throws, so later outside
                // adds are not mistaken for this class's own.
                try {
                    player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_, StrengthPenaltyRules.PENALTY_TICKS, 0, false, true, true));
                } finally {
                    applying = null;
                }
                // The add may merge with a stronger or longer instance, so ownership is kept only
                // if the result is level 0 and no longer than PENALTY_TICKS.
                existing = player.m_21124_(MobEffects.f_19597_);
                if (existing != null && existing.m_19564_() == 0
                    && existing.m_19557_() <= StrengthPenaltyRules.PENALTY_TICKS) {
                    owned.put(id, existing);
                } else {
                    owned.remove(id);
                }
            }
            case REMOVE -> player.m_21195_(MobEffects.f_19597_);
            default -> {}
        }
        if (!decision.ownedAfter()) {
            owned.remove(id);
        }
    }

    void clear(ServerPlayer player) {
        UUID id = player.m_20148_();
        MobEffectInstance tracked = owned.remove(id);
        if (tracked == null) {
            return;
        }
        MobEffectInstance current = player.m_21124_(MobEffects.f_19597_);
        // Only the instance this class added is removed; a replaced or strengthened one is left in
        // place.
        if (current == tracked && current.m_19564_() == 0
            && current.m_19557_() <= StrengthPenaltyRules.PENALTY_TICKS) {
            player.m_21195_(MobEffects.f_19597_);
        }
    }

    void clearAll(MinecraftServer server) {
        // Iterates over a copy because clear removes entries from owned; offline players are
        // skipped and then dropped by the final clear.
        for (UUID id : List.copyOf(owned.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                clear(player);
            }
        }
        owned.clear();
    }

    boolean owns(UUID id) {
        return owned.containsKey(id);
    }
}
