/*
 * Tracks projectile weapons during a chaos-mode looting round and hands out matching ammunition.
 * Dropped weapon entities inside the round area are queued when they join a level. At the end of
 * each server tick an ammo entity is spawned beside each queued weapon, and every 20 ticks each
 * player's inventory is scanned as well. A boolean tag on the weapon stack marks it as served so
 * pendingAmmo skips it afterwards. Both static collections are emptied when the server stops.
 */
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
    /**
     * Tag key written onto a weapon stack once its ammo has been given; pendingAmmo treats a true
     * value as already served.
     */
    private static final String RECEIVED = "SolleVanNativeArrows";
    /**
     * Insertion-ordered and deduplicated, so an entity reported twice is queued once; it is
     * drained on every server tick end.
     */
    private static final Set<ItemEntity> PENDING = new LinkedHashSet<>();
    /**
     * Ammo templates per weapon item, filled lazily from LootPoolBuilder the first time each item
     * is seen.
     */
    private static final Map<Item, ItemStack> AMMO = new HashMap<>();

    private NativeBowCompanions() {
    }

    private static boolean active(RoundManager rounds) {
        return rounds != null && rounds.phaseName().equals("looting") && rounds.activeMode().equals("chaos");
    }

    /**
     * Yields the empty stack for empty, non-projectile, chaos-loot or already tagged weapons,
     * otherwise the cached ammo for that item.
     */
    private static ItemStack pendingAmmo(ItemStack bow) {
        return bow.m_41619_()
                || !(bow.m_41720_() instanceof ProjectileWeaponItem)
                || LootService.isChaosLoot(bow)
                || bow.m_41782_() && bow.m_41783_().m_128471_(RECEIVED)
                ? ItemStack.f_41583_
                : AMMO.computeIfAbsent(bow.m_41720_(), LootPoolBuilder::nativeArrowCompanion).m_41777_();
    }

    /**
     * Lowest priority so other listeners have already decided cancellation; a canceled spawn is
     * never queued.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        var rounds = SolleVanMod.rounds();
        if (!event.isCanceled()
                && event.getLevel() instanceof ServerLevel world
                && active(rounds)
                && event.getEntity() instanceof ItemEntity item
                && rounds.isRoundLocation(world, item.m_20183_())
                && !pendingAmmo(item.m_32055_()).m_41619_())
            PENDING.add(item);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;

        deliverQueuedDrops();
        // At 20 ticks per second this scans inventories about once a second, e.g. on ticks 0, 20,
        // 40.
        if (event.getServer().m_129921_() % 20 == 0) {
            for (var player : event.getServer().m_6846_().m_11314_())
                awardInventory(player);
        }
    }

    public static void deliverQueuedDrops() {
        // Snapshot then clear, so the queue is emptied even when the round is no longer active and
        // nothing stale carries over.
        var dropped = new ArrayList<>(PENDING);
        PENDING.clear();
        var rounds = SolleVanMod.rounds();
        if (!active(rounds))
            return;

        for (var bow : dropped) {
            if (bow.m_213877_() || !(bow.m_9236_() instanceof ServerLevel world)
                    || !rounds.isRoundLocation(world, bow.m_20183_()))
                continue;
            var ammo = pendingAmmo(bow.m_32055_());
            if (ammo.m_41619_())
                continue;
            var arrows = new ItemEntity(world, bow.m_20185_(), bow.m_20186_(), bow.m_20189_(), ammo);
            arrows.m_32060_();
            // The weapon is tagged only when the ammo entity was really added, so a failed spawn
            // leaves it eligible for a later inventory scan.
            if (world.m_7967_(arrows)) {
                var marked = bow.m_32055_().m_41777_();
                marked.m_41784_().m_128379_(RECEIVED, true);
                bow.m_32045_(marked);
            }
        }
    }

    public static void awardInventory(ServerPlayer player) {
        var rounds = SolleVanMod.rounds();
        if (!active(rounds)
                || !rounds.isParticipant(player)
                || !player.m_6084_()
                || player.m_5833_()
                || !rounds.isRoundLocation(player.m_284548_(), player.m_20183_()))
            return;

        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            var bow = player.m_150109_().m_8020_(slot);
            var ammo = pendingAmmo(bow);
            if (ammo.m_41619_())
                continue;
            // Tagging before inserting means a weapon never earns a second stack even if the ammo
            // does not fit.
            bow.m_41784_().m_128379_(RECEIVED, true);
            player.m_150109_().m_150079_(ammo);
            player.f_36095_.m_38946_();
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Drops queued entities and cached templates so nothing carries into the next server
        // session.
        PENDING.clear();
        AMMO.clear();
    }
}
