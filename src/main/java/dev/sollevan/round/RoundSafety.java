/*
 * Small round helpers: telling the lobby world apart by two parts of its key, setting a player's
 * hunger values to fixed numbers, and checking for threats in a box around a block.
 */
package dev.sollevan.round;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class RoundSafety {
    public static final float BATTLE_SATURATION = 6.0F;

    private RoundSafety() {}

    public static boolean isLobby(Level world) {
        return world.m_46472_().m_135782_().m_135827_().equals("sollevan")
                && world.m_46472_().m_135782_().m_135815_().equals("lobby");
    }

    public static void fullHunger(ServerPlayer player) {
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(BATTLE_SATURATION);
        player.m_36324_().m_150378_(0.0F);
    }

    /**
     * The box around the block is grown by 10, 6 and 10; it counts entities passing m_6084_ that
     * are primed TNT, an Enemy, or a Mob whose m_5448_ is a ServerPlayer.
     */
    public static boolean hostileNear(ServerLevel world, BlockPos position) {
        AABB bounds = new AABB(position).m_82377_(10.0, 6.0, 10.0);
        return !world.m_6443_(
                Entity.class,
                bounds,
                entity -> entity.m_6084_() && (entity instanceof PrimedTnt || entity instanceof Enemy
                        || entity instanceof Mob mob && mob.m_5448_() instanceof ServerPlayer)).isEmpty();
    }
}
