// Stand-in for Minecraft's Container (written for this project).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_(); // getContainerSize

    boolean m_7983_(); // isEmpty

    ItemStack m_8020_(int slot); // getItem

    void m_6836_(int slot, ItemStack stack); // setItem

    void m_6211_(); // clearContent

    default int m_6893_() { // getMaxStackSize
        return 64;
    }

    default void m_6596_() { // setChanged
    }
}
