/*
 * Tidies flagged loot in containers when a player opens them, unless the player's level has
 * f_46443_ set. mark stores a persistent PENDING flag on randomizable container block entities.
 * opened hands each distinct container behind the menu's slots to tidy. tidy splits compound
 * containers into their two halves and checks each half's flag. It then packs chaos-loot and
 * companion stacks into as few slots as it can.
 */
package dev.sollevan.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Compacts chaos loot in a marked container the first time it is opened on the server. */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class CombatLootContainers {
    private static final String PENDING = "SolleVanTidyCombatLoot";

    private CombatLootContainers() {}

    /** Sets a persistent flag so this container's loot is tidied on its next open. */
    public static void mark(BlockEntity entity) {
        if (entity instanceof RandomizableContainerBlockEntity) {
            entity.getPersistentData().m_128379_(PENDING, true);
            entity.m_6596_();
        }
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Identity set, so a container backing many slots is tidied once, and distinct containers
        // that compare equal are still each visited.
        Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Slot slot : event.getContainer().f_38839_) if (seen.add(slot.f_40218_)) tidy(slot.f_40218_);
    }

    public static void tidy(Container container) {
        if (container instanceof CompoundContainer joined) {
            tidy(joined.f_18910_);
            tidy(joined.f_18911_);
            return;
        }
        if (!(container instanceof RandomizableContainerBlockEntity entity)
            || !entity.getPersistentData().m_128471_(PENDING) || entity.m_187482_().m_128425_("LootTable", 8)) return;
        // The flag is cleared before packing, so each marked container is tidied at most once.
        entity.getPersistentData().m_128473_(PENDING);
        ArrayList<Integer> slots = new ArrayList<>();
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (LootService.isChaosLoot(stack) || LootService.isCompanionStack(stack)) {
                slots.add(slot);
                ItemStack remaining = stack.m_41777_();
                for (ItemStack earlier : stacks) {
                    if (!ItemStack.m_150942_(earlier, remaining)) continue;
                    // With both limits at 64, earlier 50 and remaining 20 give moved 14, leaving 6
                    // for the next match or a new stack.
                    int moved = Math.min(remaining.m_41613_(),
                        Math.min(earlier.m_41741_(), container.m_6893_()) - earlier.m_41613_());
                    if (moved > 0) { earlier.m_41769_(moved); remaining.m_41774_(moved); }
                    if (remaining.m_41619_()) break;
                }
                if (!remaining.m_41619_()) stacks.add(remaining);
            }
        }
        // Each matching slot adds at most one packed stack, so stacks never outnumber slots and
        // the extra slots receive ItemStack.f_41583_.
        for (int i = 0; i < slots.size(); i++) container.m_6836_(slots.get(i), i < stacks.size() ? stacks.get(i) : ItemStack.f_41583_);
        container.m_6596_();
    }
}
