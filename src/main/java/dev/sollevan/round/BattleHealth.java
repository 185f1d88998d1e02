/*
 * Sets a server player's maximum health to exactly sixty points for the final round and undoes it
 * afterward. start recomputes the attribute total from the player's other modifiers, adds one
 * total-multiplier modifier under a fixed UUID that scales that total to sixty, checks the result,
 * heals to full and sends the client the new values. clear withdraws that modifier and trims
 * current health to the lowered maximum.
 */
package dev.sollevan.round;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * One final-round rule: every finalist starts the fight on exactly thirty hearts.
 */
public final class BattleHealth {

    public static final float STARTING_HEALTH = 60F;
    /**
     * A fixed UUID lets start and clear find this class's single modifier, so repeated start calls
     * replace it rather than stack it.
     */
    private static final UUID MODIFIER_ID = UUID.fromString("2dcce7d0-168d-4b49-9a57-d88b1828dc1e");

    private BattleHealth() {}

    /**
     * Replaces this class's modifier with a total multiplier computed from
     * the player's other modifiers so maximum health becomes exactly
     * {@link #STARTING_HEALTH}, then heals the player to full.
     */
    public static void start(ServerPlayer player) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            throw new IllegalStateException("Player has no maximum health attribute.");
        }
        // Withdrawn before recomputing so a previous adjustment is not counted among the other
        // modifiers.
        maxHealth.m_22120_(MODIFIER_ID);
        double value = maxHealth.m_22115_();
        for (AttributeModifier modifier : maxHealth.m_22104_(AttributeModifier.Operation.ADDITION)) {
            value += modifier.m_22218_();
        }
        // Base-percentage modifiers scale the sum after flat additions, so that sum is frozen here
        // before any of them is applied.
        final double base = value;
        for (AttributeModifier modifier : maxHealth.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            value += base * modifier.m_22218_();
        }
        for (AttributeModifier modifier : maxHealth.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            value *= 1D + modifier.m_22218_();
        }
        if (!Double.isFinite(value) || value <= 0D) {
            throw new IllegalStateException("Equipment produced invalid maximum health.");
        }
        // With base 20 and one 50% total modifier, value is 30, so the adjustment is 60/30-1 = 1
        // and the total becomes 30*2 = 60.
        double adjustment = STARTING_HEALTH / value - 1D;
        maxHealth.m_22118_(new AttributeModifier(
            MODIFIER_ID, "Crystal Chaos battle health", adjustment,
            AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Catches rounding or attribute limits; on a mismatch the modifier is withdrawn so no
        // partial change stays.
        if (Math.abs(maxHealth.m_22135_() - STARTING_HEALTH) > 0.001D) {
            maxHealth.m_22120_(MODIFIER_ID);
            throw new IllegalStateException("Could not prepare thirty battle hearts.");
        }
        player.m_21153_(STARTING_HEALTH);
        player.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(
            player.m_19879_(), List.of(maxHealth)));
        player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
            player.m_21223_(), player.m_36324_().m_38702_(),
            player.m_36324_().m_38722_()));
    }

    /**
     * Only acts when the modifier is present, and lowers health only if it now exceeds the
     * restored maximum.
     */
    public static void clear(ServerPlayer player) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null && maxHealth.m_22111_(MODIFIER_ID) != null) {
            maxHealth.m_22120_(MODIFIER_ID);
            if (player.m_21223_() > player.m_21233_()) {
                player.m_21153_(player.m_21233_());
            }
        }
    }
}
