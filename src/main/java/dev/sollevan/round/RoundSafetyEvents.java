/*
 * Forge event handlers that keep mobs out of lobby levels, limit them in round dimensions, and
 * keep hunger full where required. join decides when a mob is added: lobby mobs are always
 * refused. In a round dimension an untamed mob may join only during the "looting" phase, at a
 * round location, while capReached reports room. worldTick repeats a similar test once every 20
 * level ticks and discards mobs that no longer qualify. Both paths derive the same global budget
 * from the number of participating players, so changing the formula in only one place makes them
 * disagree.
 */
package dev.sollevan.round;

import dev.sollevan.SolleVanMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class RoundSafetyEvents {
    /**
     * Cap on other mobs inside one local box; also the per-player multiplier for the global
     * budget.
     */
    public static final int LOCAL_MOB_CAP = 4;
    /**
     * Horizontal half-width of the local box in blocks; its vertical half-height is fixed at 32.
     */
    public static final int LOCAL_RADIUS = 48;

    private RoundSafetyEvents() {
    }

    /**
     * Highest priority lets the cancellation land before normal-priority handlers, which by
     * default do not receive cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }

        // The lobby test runs before the tamed-companion test, so even tamed mobs are refused in
        // the lobby.
        if (RoundSafety.isLobby(level)) {
            event.setCanceled(true);
            return;
        }

        if (!RoundManager.isRoundDimension(level.m_46472_())) {
            return;
        }

        // Tamed companions are never blocked.
        if (protectedCompanion(mob)) {
            return;
        }

        RoundManager rounds = SolleVanMod.rounds();
        // With no round manager, every untamed mob in a round dimension is refused.
        if (rounds == null || !rounds.isRoundLocation(level, mob.m_20183_())) {
            event.setCanceled(true);
            return;
        }

        // Mobs may only join during looting, and only while the local and global caps allow it.
        if (rounds.phaseName().equals("looting") && !capReached(level, mob)) {
            return;
        }

        event.setCanceled(true);
    }

    public static boolean capReached(ServerLevel level, Mob candidate) {
        // The box is the candidate's bounding box grown by 48 blocks sideways and 32 up and down.
        // The candidate itself, dead mobs and tamed companions are not counted.
        AABB local = candidate.m_20191_().m_82377_(LOCAL_RADIUS, 32.0, LOCAL_RADIUS);
        if (level.m_6443_(Mob.class, local, entity ->
                entity != candidate && entity.m_6084_() && !protectedCompanion(entity)
        ).size() >= LOCAL_MOB_CAP) {
            return true;
        }

        // The global budget scales with participating players, between 4 and 24 mobs.
        RoundManager rounds = SolleVanMod.rounds();
        int players = rounds == null ? 0 : (int) level.m_6907_().stream()
                .filter(rounds::isParticipant)
                .count();
        // For example, 0 participants give 4, 3 give 12, and 6 or more give 24.
        int total = Math.min(24, Math.max(4, players * LOCAL_MOB_CAP));
        int counted = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob other && other != candidate && other.m_6084_()
                    && !protectedCompanion(other) && ++counted >= total) {
                return true;
            }
        }
        return false;
    }

    private static boolean protectedCompanion(Mob mob) {
        return mob instanceof TamableAnimal tamed && tamed.m_21824_();
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player) || !player.m_6084_()) {
            return;
        }

        RoundManager rounds = SolleVanMod.rounds();
        // && binds tighter than ||, so the lobby refills hunger whether or not a round manager
        // exists.
        if (RoundSafety.isLobby(player.m_9236_()) || rounds != null && rounds.freezesHunger(player)) {
            RoundSafety.fullHunger(player);
        }
    }

    @SubscribeEvent
    public static void worldTick(TickEvent.LevelTickEvent event) {
        // Runs once per 20 ticks of level time, at the END phase only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 20L != 0L) {
            return;
        }

        boolean inLobby = RoundSafety.isLobby(level);
        boolean inRoundDimension = RoundManager.isRoundDimension(level.m_46472_());
        if (!inLobby && !inRoundDimension) {
            return;
        }

        // Periodic sweep that removes mobs outside the allowed areas or over the caps.
        RoundManager rounds = SolleVanMod.rounds();
        // Without a round manager, looting is false, so every untamed mob in these levels is
        // discarded.
        boolean looting = rounds != null && rounds.phaseName().equals("looting");
        int players = rounds == null ? 0 : (int) level.m_6907_().stream()
                .filter(rounds::isParticipant)
                .count();
        int globalTotal = Math.min(24, Math.max(4, players * LOCAL_MOB_CAP));

        // Mobs are kept in load order until the global or local cap is reached.
        List<Mob> retained = new ArrayList<>();
        // Mobs are gathered first so that discarding them does not happen while the level's entity
        // collection is being walked.
        List<Mob> candidates = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob) {
                candidates.add(mob);
            }
        }

        for (Mob mob : candidates) {
            if (protectedCompanion(mob)) {
                continue;
            }

            // In the lobby or outside looting, no location is valid; the looting test
            // short-circuits before a null rounds could be used.
            boolean validLocation = !inLobby && looting && rounds.isRoundLocation(level, mob.m_20183_());
            // A squared distance under 256 means within 16 blocks of a player who is respawning.
            boolean nearRespawn = level.m_6907_().stream().anyMatch(player ->
                    rounds != null && rounds.isRespawning(player) && player.m_20280_(mob) < 256.0
            );
            // Only mobs already retained are counted, measured between positions rather than
            // bounding boxes, so mobs earlier in load order win the local slots.
            long local = retained.stream().filter(other ->
                    Math.abs(other.m_20185_() - mob.m_20185_()) <= LOCAL_RADIUS
                            && Math.abs(other.m_20189_() - mob.m_20189_()) <= LOCAL_RADIUS
                            && Math.abs(other.m_20186_() - mob.m_20186_()) <= 32.0
            ).count();

            if (!validLocation || nearRespawn || retained.size() >= globalTotal
                    || local >= LOCAL_MOB_CAP) {
                mob.m_146870_();
            } else {
                retained.add(mob);
            }
        }
    }
}
