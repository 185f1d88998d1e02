// Stand-in for Minecraft's RandomizableContainerBlockEntity (written for this project).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike vanilla, stillValid checks only whether the entity was removed, with no distance check
 * against the player.
 */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    public ResourceLocation f_59605_; // lootTable
    public long f_59606_; // lootTableSeed
    private final ItemStack[] items;
    private Component customName;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    public void m_59626_(ResourceLocation table, long seed) { f_59605_ = table; f_59606_ = seed; } // setLootTable
    public void m_58638_(Component name) { customName = name; } // setCustomName
    public Component m_7770_() { return customName; } // getCustomName

    public int m_6643_() { return items.length; } // getContainerSize

    public Component m_5446_() { return customName != null ? customName : Component.m_237113_("Container"); } // getDisplayName

    // createMenu: the loot table is rolled for the opening player first; rows of nine slots.
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // Vanilla refuses the menu when a lock or spectator check fails; this stub opens it with
        // no such check.
        m_59640_(player);
        int rows = items.length / 9;
        MenuType<ChestMenu> type = rows == 1 ? MenuType.f_39957_ : rows == 2 ? MenuType.f_39958_ : rows == 3 ? MenuType.f_39959_
                : rows == 4 ? MenuType.f_39960_ : rows == 5 ? MenuType.f_39961_ : MenuType.f_39962_;
        return new ChestMenu(type, id, inventory, this, rows);
    }

    // unpackLootTable: rolls the table once, when the contents are first used, and puts the loot in random free slots.
    public void m_59640_(Player player) {
        // Vanilla fills the container through the loot table, which can also split stacks across
        // slots. Here each rolled stack goes whole into a shuffled empty slot, and loot beyond the
        // number of empty slots is dropped.
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel level)) return;
        ResourceLocation table = f_59605_;
        f_59605_ = null;
        Map<LootContextParam<?>, Object> params = new HashMap<>();
        params.put(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_));
        if (player != null) params.put(LootContextParams.f_81455_, player);
        List<ItemStack> loot = level.m_7654_().m_278653_().m_278676_(table).getRandomItems(new LootContext(level, params, table));
        List<Integer> free = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) if (items[slot].m_41619_()) free.add(slot);
        Collections.shuffle(free, new Random(f_59606_));
        for (int i = 0; i < loot.size() && i < free.size(); i++) items[free.get(i)] = loot.get(i);
    }

    public boolean m_7983_() { // isEmpty
        m_59640_(null);
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    public ItemStack m_8020_(int slot) { m_59640_(null); return items[slot]; } // getItem

    public ItemStack m_7407_(int slot, int count) { // removeItem
        m_59640_(null);
        ItemStack stack = items[slot];
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int taken = Math.min(count, stack.m_41613_());
        ItemStack result = stack.m_41777_();
        result.m_41764_(taken);
        stack.m_41774_(taken);
        if (stack.m_41619_()) items[slot] = ItemStack.f_41583_;
        return result;
    }

    public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        m_59640_(null);
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }

    /**
     * Vanilla also caps the stack at the container's maximum size and marks the entity changed;
     * this stub stores the stack exactly as given.
     */
    public void m_6836_(int slot, ItemStack stack) { m_59640_(null); items[slot] = stack; } // setItem
    public boolean m_6542_(Player player) { return !m_58901_(); } // stillValid
    public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); } // clearContent

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (f_59605_ != null) {
            tag.m_128359_("LootTable", f_59605_.toString());
            if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_);
            return;
        }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag entry = items[slot].m_41739_(new CompoundTag());
            entry.m_128405_("Slot", slot);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        m_6211_();
        if (tag.m_128425_("LootTable", 8)) {
            m_59626_(new ResourceLocation(tag.m_128461_("LootTable")), tag.m_128454_("LootTableSeed"));
            return;
        }
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.m_41712_(entry);
        }
    }
}
