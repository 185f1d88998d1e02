/*
 * Marks and recognises filler item stacks through a compound stored under STACK_TAG that holds a
 * filler_id and a source. It also counts empty slots in randomizable containers of up to 54 slots.
 * isFiller requires both the compound and its filler_id, so stacks built by roll qualify. source
 * reads the stored source back and returns an empty string for any other stack. append checks its
 * capacity argument and adds no stacks.
 */
package dev.sollevan.loot;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

/** Marker for filler supply stacks and helpers for recognising them. */
public final class ContainerFiller {
    public static final String STACK_TAG = "SolleVanFiller";
    public static final int MAX_CONTAINER_SLOTS = 54;

    private ContainerFiller() {}

    /** Empty slots, or -1 when the entity is no randomizable container, still has a loot table, or has an unsupported size. */
    public static int availableSlots(BlockEntity entity) {
        if (!(entity instanceof RandomizableContainerBlockEntity container)) return -1;
        // Type 8 is the NBT string type, so a container whose saved data still names a "LootTable"
        // string is excluded, as the method contract states.
        if (entity.m_187482_().m_128425_("LootTable", 8)) return -1;
        int size = container.m_6643_();
        // Sizes outside 1 to MAX_CONTAINER_SLOTS are reported as -1, the same value used for
        // non-containers.
        if (size < 1 || size > MAX_CONTAINER_SLOTS) return -1;
        int empty = 0;
        for (int slot = 0; slot < size; slot++) if (container.m_8020_(slot).m_41619_()) empty++;
        return empty;
    }

    /** Adds nothing; only validates the given capacity. */
    @Deprecated
    public static void append(List<ItemStack> stacks, int availableSlots, RandomSource random, String source) {
        if (availableSlots < 0 || availableSlots > MAX_CONTAINER_SLOTS)
            throw new IllegalArgumentException("Unsupported filler capacity: " + availableSlots);
    }

    @Deprecated
    public static ItemStack roll(RandomSource random, String source) {
        ItemStack stack = new ItemStack(Items.f_42406_, 3);
        CompoundTag tag = stack.m_41698_(STACK_TAG);
        // nameUUIDFromBytes gives a name-based UUID from a fixed string, so every stack made here
        // carries the same filler_id.
        tag.m_128362_("filler_id", UUID.nameUUIDFromBytes(
            "sollevan:legacy_supplies".getBytes(StandardCharsets.UTF_8)));
        tag.m_128359_("source", "legacy_supplies");
        return stack;
    }

    public static boolean isFiller(ItemStack stack) {
        // Type 10 is the NBT compound type, so a plain value stored under STACK_TAG does not count
        // as a filler mark.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128425_(STACK_TAG, 10)
            && stack.m_41783_().m_128469_(STACK_TAG).m_128403_("filler_id");
    }

    public static String source(ItemStack stack) {
        return isFiller(stack) ? stack.m_41783_().m_128469_(STACK_TAG).m_128461_("source") : "";
    }
}
