/*
 * Records a player's inventory, ender chest, respawn equipment, experience and game mode, and puts
 * them back on restore. Open menus are closed first under a MenuReturns capture, so items they
 * would throw out are kept as stacks instead of staying in the world. While a capture is open,
 * captureMenuToss takes matching toss events and redirects the player's drops into its list;
 * closing it takes those drops as well. Only one capture may be open per thread at a time.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.item.ItemTossEvent;

/**
 * Snapshot of a player's inventory, ender chest, respawn equipment, experience and game mode,
 * together with the items returned from closed menus, that can be restored later.
 */
final class RoundDeathSnapshot {
    /**
     * The capture open on this thread, or null when there is none.
     */
    private static final ThreadLocal<MenuReturns> CAPTURE = new ThreadLocal<>();

    private final ListTag inventory;
    private final ListTag ender;
    private final List<ItemStack> menuReturns;
    private final CompoundTag equipment;
    private final int selected;
    private final int level;
    private final int total;
    private final float progress;
    private final GameType gameMode;

    /**
     * Saved menu items list the pending returns first, then the stacks caught while closing the
     * menus.
     */
    RoundDeathSnapshot(ServerPlayer player, List<ItemStack> pendingReturns) {
        // Items dropped by closing menus are captured into the snapshot instead of becoming world entities.
        MenuReturns capture = new MenuReturns(player);
        // Try-with-resources ends the capture even when closing menus or capturing equipment
        // throws.
        try (capture) {
            closePlayerMenus(player);
            this.equipment = OptionalPlayerState.captureRespawnEquipment(player);
        }
        this.menuReturns = new ArrayList<>();
        pendingReturns.forEach(stack -> this.menuReturns.add(stack.m_41777_()));
        // Read after the try because close adds the stacks from redirected drops.
        this.menuReturns.addAll(capture.stacks);
        this.inventory = player.m_150109_().m_36026_(new ListTag()).m_6426_();
        this.ender = player.m_36327_().m_7927_().m_6426_();
        this.selected = player.m_150109_().f_35977_;
        this.level = player.f_36078_;
        this.total = player.f_36079_;
        this.progress = player.f_36080_;
        this.gameMode = player.f_8941_.m_9290_();
    }

    /**
     * Restores the player from the snapshot. Returns any saved menu items that no longer fit in
     * the inventory.
     */
    List<ItemStack> restore(ServerPlayer player) {
        // Checked before anything is cleared, so a snapshot without equipment fails with the
        // player untouched.
        OptionalPlayerState.requireAvailable(equipment);
        closeDiscardingReturns(player);
        player.m_150109_().m_6211_();
        OptionalPlayerState.clearRespawnEquipment(player);
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(inventory.m_6426_());
        player.m_150109_().f_35977_ = selected;
        player.m_36327_().m_6211_();
        player.m_36327_().m_7797_(ender.m_6426_());
        OptionalPlayerState.restore(player, equipment.m_6426_());
        player.m_143403_(gameMode);
        player.f_36078_ = level;
        player.f_36079_ = total;
        player.f_36080_ = progress;
        player.m_21153_(Math.min(20.0F, player.m_21233_()));
        player.m_20095_();
        player.f_19789_ = 0.0F;
        // Menu items go back only after the inventory is restored; what does not fit is returned
        // to the caller.
        List<ItemStack> unprocessedReturns = returnToInventory(player, menuReturns);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        player.m_6885_();
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                progress, total, level));
        return unprocessedReturns;
    }

    /**
     * Returns false when no capture is open on this thread or the toss is by another player;
     * otherwise the item is taken, the event canceled and the player's drops pointed back into the
     * capture.
     */
    static boolean captureMenuToss(ItemTossEvent event) {
        MenuReturns capture = CAPTURE.get();
        if (capture == null || event.getPlayer() != capture.player) return false;
        capture.take(event.getEntity());
        event.setCanceled(true);
        capture.player.captureDrops(capture.directDrops);
        return true;
    }

    /**
     * Closes the menus under a capture whose stacks are never read.
     */
    static void closeDiscardingReturns(ServerPlayer player) {
        try (MenuReturns ignored = new MenuReturns(player)) {
            closePlayerMenus(player);
        }
    }

    /**
     * Returns an unmodifiable list of the stacks caught while the menus closed.
     */
    static List<ItemStack> captureMenuReturns(ServerPlayer player) {
        MenuReturns capture = new MenuReturns(player);
        try (capture) {
            closePlayerMenus(player);
        }
        return List.copyOf(capture.stacks);
    }

    /**
     * The comparison is taken before the first call; when a separate menu was open, m_6915_ is
     * called a second time.
     */
    private static void closePlayerMenus(ServerPlayer player) {
        boolean separateMenu = player.f_36096_ != player.f_36095_;
        player.m_6915_();
        if (separateMenu) player.m_6915_();
    }

    /**
     * Each saved stack is handled on its own and a non-empty remainder goes to the result; an
     * empty list makes no update calls.
     */
    static List<ItemStack> returnToInventory(ServerPlayer player, List<ItemStack> saved) {
        List<ItemStack> unprocessed = new ArrayList<>();
        for (ItemStack original : saved) {
            ItemStack stack = original.m_41777_();
            player.m_150109_().m_36054_(stack);
            if (!stack.m_41619_()) unprocessed.add(stack);
        }
        if (!saved.isEmpty()) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        return unprocessed;
    }

    private static final class MenuReturns implements AutoCloseable {
        final ServerPlayer player;
        final List<ItemEntity> directDrops = new ArrayList<>();
        final List<ItemStack> stacks = new ArrayList<>();
        /**
         * UUIDs already taken, so an entity seen by both the toss event and the redirected drops
         * is counted once.
         */
        final Set<UUID> captured = new HashSet<>();
        /**
         * The player's earlier drop capture, put back on close.
         */
        final Collection<ItemEntity> previous;

        MenuReturns(ServerPlayer player) {
            // Thrown before anything is installed, so the open capture is left intact.
            if (CAPTURE.get() != null) throw new IllegalStateException("Nested round menu capture.");
            this.player = player;
            this.previous = player.captureDrops(directDrops);
            CAPTURE.set(this);
        }

        void take(ItemEntity entity) {
            // Empty stacks are not recorded, but m_146870_ is still called on the entity.
            if (captured.add(entity.m_20148_()) && !entity.m_32055_().m_41619_()) {
                stacks.add(entity.m_32055_().m_41777_());
            }
            entity.m_146870_();
        }

        @Override
        public void close() {
            // The thread slot is cleared and the earlier drop capture restored before the
            // redirected drops are taken.
            CAPTURE.remove();
            player.captureDrops(previous);
            for (ItemEntity entity : directDrops) take(entity);
        }
    }
}
