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
                || !(mob.level() instanceof ServerLevel world)) return;
        var source = event.getSource().getEntity();
        if (!(source instanceof ServerPlayer) && event.isRecentlyHit()) source = mob.getKillCredit();
        if (!(source instanceof ServerPlayer player)
                || !player.isAlive() || player.isCreative() || player.isSpectator()
                || !rounds.isParticipant(player) || player.serverLevel() != world
                || !rounds.isRoundLocation(world, player.blockPosition())
                || !rounds.isRoundLocation(world, mob.blockPosition())) return;

        var id = ForgeRegistries.ENTITY_TYPES.getKey(mob.getType());
        if (id == null) return;
        // The rolled loot replaces the mob's vanilla drops.
        event.getDrops().clear();
        for (var stack : loot.withCompanions(loot.rollMob(rounds.lootPhaseKey(), id), false)) {
            var reward = new ItemEntity(world, mob.getX(), mob.getY(), mob.getZ(), stack);
            reward.setDefaultPickUpDelay();
            event.getDrops().add(reward);
        }
    }
}
