// Stand-in for Minecraft's InventoryMenu (written for this project).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Slots: 0 craft result, 1-4 craft grid, 5-8 armour (head first), 9-35 inventory, 36-44 hotbar, 45 offhand.
public class InventoryMenu extends AbstractContainerMenu {
    private final SimpleContainer result = new SimpleContainer(1);
    private final CraftSlots craftSlots = new CraftSlots();

    private static final class CraftSlots extends SimpleContainer implements CraftingContainer {
        CraftSlots() {
            super(4);
        }
    }

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        m_38897_(new Slot(result, 0, 154, 28));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    public CraftingContainer m_39730_() { // getCraftSlots
        return craftSlots;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack before = stack.m_41777_();
        // Armour is never routed to slots 5-8, and the result slot does no crafting. Minecraft
        // equips armour on shift-click and crafts from the result slot.
        boolean moved = index < 9 || index == 45 ? m_38903_(stack, 9, 45, false)
                : index < 36 ? m_38903_(stack, 36, 45, false) : m_38903_(stack, 9, 36, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return before;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    // removed: besides the cursor, the crafting grid is handed back to the player.
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        result.m_6211_();
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            ItemStack stack = craftSlots.m_8020_(i);
            if (stack.m_41619_()) continue;
            craftSlots.m_6836_(i, ItemStack.f_41583_);
            giveBack(player, stack);
        }
    }
}
