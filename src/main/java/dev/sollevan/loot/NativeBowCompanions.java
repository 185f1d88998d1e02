package dev.sollevan.loot;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.RoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Gives each non-chaos projectile weapon met during a chaos looting round its matching ammo, once per stack. */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class NativeBowCompanions {
    private static final String RECEIVED = "SolleVanNativeArrows";
    private static final Set<ItemEntity> PENDING = new LinkedHashSet<>();
    private static final Map<Item, ItemStack> AMMO = new HashMap<>();

    private NativeBowCompanions() {
    }

    private static boolean active(RoundManager rounds) {
        return rounds != null && rounds.phaseName().equals("looting") && rounds.activeMode().equals("chaos");
    }

    private static ItemStack pendingAmmo(ItemStack bow) {
        return bow.isEmpty()
                || !(bow.getItem() instanceof ProjectileWeaponItem)
                || LootService.isChaosLoot(bow)
                || bow.hasTag() && bow.getTag().getBoolean(RECEIVED)
                ? ItemStack.EMPTY
                : AMMO.computeIfAbsent(bow.getItem(), LootPoolBuilder::nativeArrowCompanion).copy();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        var rounds = SolleVanMod.rounds();
        if (!event.isCanceled()
                && event.getLevel() instanceof ServerLevel world
                && active(rounds)
                && event.getEntity() instanceof ItemEntity item
                && rounds.isRoundLocation(world, item.blockPosition())
                && !pendingAmmo(item.getItem()).isEmpty())
            PENDING.add(item);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;

        deliverQueuedDrops();
        if (event.getServer().getTickCount() % 20 == 0) {
            for (var player : event.getServer().getPlayerList().getPlayers())
                awardInventory(player);
        }
    }

    public static void deliverQueuedDrops() {
        var dropped = new ArrayList<>(PENDING);
        PENDING.clear();
        var rounds = SolleVanMod.rounds();
        if (!active(rounds))
            return;

        for (var bow : dropped) {
            if (bow.isRemoved() || !(bow.level() instanceof ServerLevel world)
                    || !rounds.isRoundLocation(world, bow.blockPosition()))
                continue;
            var ammo = pendingAmmo(bow.getItem());
            if (ammo.isEmpty())
                continue;
            var arrows = new ItemEntity(world, bow.getX(), bow.getY(), bow.getZ(), ammo);
            arrows.setDefaultPickUpDelay();
            if (world.addFreshEntity(arrows)) {
                var marked = bow.getItem().copy();
                marked.getOrCreateTag().putBoolean(RECEIVED, true);
                bow.setItem(marked);
            }
        }
    }

    public static void awardInventory(ServerPlayer player) {
        var rounds = SolleVanMod.rounds();
        if (!active(rounds)
                || !rounds.isParticipant(player)
                || !player.isAlive()
                || player.isSpectator()
                || !rounds.isRoundLocation(player.serverLevel(), player.blockPosition()))
            return;

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var bow = player.getInventory().getItem(slot);
            var ammo = pendingAmmo(bow);
            if (ammo.isEmpty())
                continue;
            bow.getOrCreateTag().putBoolean(RECEIVED, true);
            player.getInventory().add(ammo);
            player.inventoryMenu.broadcastChanges();
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        PENDING.clear();
        AMMO.clear();
    }
}
