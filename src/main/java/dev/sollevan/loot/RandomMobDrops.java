/*
 * Replaces a mob's drops with rolled loot when a round participant kills it inside the round area.
 * The handler runs at lowest priority and reads the round and loot services from the mod. When
 * either service is null, random blocks are disallowed, or the entity is not a Mob in a
 * ServerLevel, the drops are left as they were.
 */
package dev.sollevan.loot;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.RoundManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class RandomMobDrops {
    private RandomMobDrops() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        RoundManager rounds = SolleVanMod.rounds();
        LootService loot = SolleVanMod.loot();
        if (rounds == null || loot == null || !rounds.allowRandomBlocks()
                || !(event.getEntity() instanceof Mob mob)
                || !(mob.m_9236_() instanceof ServerLevel world)) return;
        var source = event.getSource().m_7639_();
        // If the damage source is not a server player but the mob was recently hit, credit falls
        // back to the entity from mob.m_21232_().
        if (!(source instanceof ServerPlayer) && event.isRecentlyHit()) source = mob.m_21232_();
        // Every check must pass: the player must be a participant in the same level, and both
        // player and mob must stand on round locations.
        if (!(source instanceof ServerPlayer player)
                || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || !rounds.isParticipant(player) || player.m_284548_() != world
                || !rounds.isRoundLocation(world, player.m_20183_())
                || !rounds.isRoundLocation(world, mob.m_20183_())) return;

        var id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // An unregistered entity type keeps its vanilla drops.
        if (id == null) return;
        // The rolled loot replaces the mob's vanilla drops.
        event.getDrops().clear();
        // The roll is keyed by the current loot phase and the entity type id, and companion items
        // are then added to the result.
        for (var stack : loot.withCompanions(loot.rollMob(rounds.lootPhaseKey(), id), false)) {
            // Each reward spawns at the mob's position.
            var reward = new ItemEntity(world, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), stack);
            reward.m_32060_();
            event.getDrops().add(reward);
        }
    }
}
