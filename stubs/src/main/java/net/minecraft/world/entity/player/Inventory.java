// Stand-in for Minecraft's Inventory (written for this project).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

// Slots: 0-8 hotbar, 9-35 inventory, 36-39 armour (feet first), 40 offhand. Saved slots: armour 100+, offhand 150.
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = filled(36); // items
    public final List<ItemStack> f_35975_ = filled(4); // armor
    public final List<ItemStack> f_35976_ = filled(1); // offhand
    public int f_35977_; // selected
    public final Player f_35978_; // player

    public Inventory(Player player) {
        f_35978_ = player;
    }

    private static List<ItemStack> filled(int size) {
        return new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    private List<ItemStack> listOf(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private static int indexOf(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public boolean m_7983_() {
        for (int i = 0; i < 41; i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < 41 ? listOf(slot).get(indexOf(slot)) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // A slot outside 0 to 40 throws an index error here, where Minecraft ignores it.
        listOf(slot).set(indexOf(slot), stack);
    }

    @Override
    public void m_6211_() {
        Collections.fill(f_35974_, ItemStack.f_41583_);
        Collections.fill(f_35975_, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
    }

    public ItemStack m_36056_() { // getSelected
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() { // getFreeSlot
        for (int i = 0; i < 36; i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    // add: tops up equal stacks (selected slot, offhand, then the rest), then fills free slots.
    // The given stack shrinks by what went in; true when all of it went in.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        List<Integer> order = new ArrayList<>();
        order.add(f_35977_);
        order.add(40);
        for (int i = 0; i < 36; i++) if (i != f_35977_) order.add(i);
        for (int slot : order) {
            ItemStack there = m_8020_(slot);
            if (stack.m_41619_()) break;
            if (there.m_41619_() || !ItemStack.m_150942_(there, stack)) continue;
            int amount = Math.min(stack.m_41613_(), Math.min(there.m_41741_(), m_6893_()) - there.m_41613_());
            if (amount <= 0) continue;
            there.m_41769_(amount);
            stack.m_41774_(amount);
        }
        for (int slot = 0; slot < 36 && !stack.m_41619_(); slot++) {
            if (!f_35974_.get(slot).m_41619_()) continue;
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_())));
            stack.m_41774_(placed.m_41613_());
            f_35974_.set(slot, placed);
        }
        return stack.m_41619_();
    }

    public void m_150079_(ItemStack stack) { // placeItemBackInInventory: what does not fit is dropped
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    public ListTag m_36026_(ListTag list) { // save
        for (int i = 0; i < 41; i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            tag.m_128405_("Slot", i < 36 ? i : i < 40 ? 100 + i - 36 : 150);
            list.add(tag);
        }
        return list;
    }

    public void m_36035_(ListTag list) { // load
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int saved = tag.m_128451_("Slot");
            int slot = saved < 36 ? saved : saved >= 100 && saved < 104 ? 36 + saved - 100 : saved == 150 ? 40 : -1;
            if (slot >= 0) m_6836_(slot, ItemStack.m_41712_(tag));
        }
    }
}
