// Stand-in for Minecraft's CompoundContainer (written for this project).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks Minecraft's removeItem, stillValid, canPlaceItem and startOpen/stopOpen; size, lookup,
 * clearing and setChanged split across both halves as there.
 */
public class CompoundContainer implements Container {
    public final Container f_18910_; // container1, opened up by the mod's access transformer
    public final Container f_18911_; // container2

    public CompoundContainer(Container first, Container second) {
        this.f_18910_ = first;
        this.f_18911_ = second;
    }

    @Override
    public int m_6643_() {
        return f_18910_.m_6643_() + f_18911_.m_6643_();
    }

    @Override
    public boolean m_7983_() {
        return f_18910_.m_7983_() && f_18911_.m_7983_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < f_18910_.m_6643_() ? f_18910_.m_8020_(slot) : f_18911_.m_8020_(slot - f_18910_.m_6643_());
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < f_18910_.m_6643_()) f_18910_.m_6836_(slot, stack);
        else f_18911_.m_6836_(slot - f_18910_.m_6643_(), stack);
    }

    @Override
    public void m_6211_() {
        f_18910_.m_6211_();
        f_18911_.m_6211_();
    }

    @Override
    public int m_6893_() {
        return f_18910_.m_6893_();
    }

    @Override
    public void m_6596_() {
        f_18910_.m_6596_();
        f_18911_.m_6596_();
    }
}
