package dev.sollevan.round;

import com.mojang.logging.LogUtils;

import dev.sollevan.presentation.SoundCues;
import dev.sollevan.presentation.SoundPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Takes banned items out of players' inventories, ender chests, crafting
 * grids, open menu cursors and accessory slots.
 */
public final class BattleBanEnforcer {

    // Nesting limit for the NBT scan of a single stack.
    private static final int MAX_DEPTH = 4;
    // Tag budget per stack for the NBT scan.
    private static final int MAX_NODES = 512;

    private BattleBans bans = new BattleBans();

    public void rules(BattleBans bans) {
        this.bans = bans == null ? new BattleBans() : bans;
    }

    public BattleBans rules() {
        return bans;
    }

    /**
     * Takes every banned item one living player currently holds and tells
     * them what was left behind. Returns the taken item names.
     */
    public List<String> sweep(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return List.of();
        }
        var taken = new LinkedHashMap<String, Integer>();
        Inventory inventory = player.m_150109_();
        sweepContainer(inventory, taken);
        sweepContainer(player.m_36327_(), taken);
        // The crafting grid and the cursor of an open menu are not part of the
        // inventory, so they are checked separately.
        try {
            if (player.f_36095_ != null) {
                sweepContainer(player.f_36095_.m_39730_(), taken);
            }
            AbstractContainerMenu menu = player.f_36096_;
            if (menu != null) {
                var cursor = menu.m_142621_();
                if (isBanned(cursor)) {
                    taken.merge(cursor.m_41786_().getString(), 1, Integer::sum);
                    menu.m_142503_(ItemStack.f_41583_);
                }
            }
        } catch (RuntimeException e) {
            // A menu that cannot be read must not stop the rest of the sweep.
            LogUtils.getLogger().warn(
                "Battle ban sweep could not read an open menu for {}",
                player.m_36316_().getName(), e);
        }
        // Banned accessories are taken too.
        for (String id : OptionalPlayerState.removeAccessories(player, bans::bannedInBattle)) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            taken.merge(item == null ? id : new ItemStack(item).m_41786_().getString(),
                1, Integer::sum);
        }
        if (taken.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        taken.forEach((name, count) -> names.add(count > 1 ? name + " x" + count : name));
        // Send the emptied slots to the client.
        player.f_36095_.m_38946_();
        SoundPlayer.toPlayer(player, SoundCues.Moment.GEAR_CONFISCATED);
        player.m_213846_(
            Component.m_237113_("Left behind for the battle: " + String.join(", ", names))
                .m_130940_(ChatFormatting.GOLD));
        return List.copyOf(names);
    }

    /**
     * Sweeps every given player. Returns one line per player that lost
     * anything, for the host's summary.
     */
    public List<String> sweepAll(Iterable<ServerPlayer> players) {
        List<String> summary = new ArrayList<>();
        for (ServerPlayer player : players) {
            var taken = sweep(player);
            if (!taken.isEmpty()) {
                summary.add(player.m_36316_().getName() + ": " + String.join(", ", taken));
            }
        }
        return List.copyOf(summary);
    }

    private void sweepContainer(Container container, Map<String, Integer> taken) {
        if (container == null) return;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (isBanned(stack)) {
                taken.merge(stack.m_41786_().getString(), 1, Integer::sum);
                container.m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Item identity, plus a bounded scan of the stack's NBT for banned item
     * ids, so a banned item stored inside another item is found too.
     */
    public boolean isBanned(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && bans.bannedInBattle(id.toString())) {
            return true;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && holdsBanned(tag, 0, new int[] {0});
    }

    private boolean holdsBanned(Tag tag, int depth, int[] nodes) {
        if (tag == null || depth > MAX_DEPTH || nodes[0]++ > MAX_NODES) return false;
        if (tag instanceof StringTag textTag) {
            String value = textTag.m_7916_();
            return looksLikeId(value) && bans.bannedInBattle(value);
        }
        if (tag instanceof ListTag list) {
            for (var child : list) {
                if (holdsBanned(child, depth + 1, nodes)) return true;
            }
            return false;
        }
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                if (holdsBanned(compound.m_128423_(key), depth + 1, nodes)) return true;
            }
        }
        return false;
    }

    /**
     * Only namespaced ids enter the classifier, so an ordinary display name
     * like "Jetpack shrine" cannot ban anything.
     */
    private static boolean looksLikeId(String value) {
        if (value == null || value.length() < 3 || value.length() > 64) return false;
        int colon = value.indexOf(':');
        if (colon <= 0 || colon == value.length() - 1) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != ':' && c != '_' && c != '-'
                && c != '/' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
