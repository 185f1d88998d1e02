// Stand-in for Minecraft's AbstractContainerMenu (written for this project).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots
    public final int f_38840_; // containerId
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    private int backingSize;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        f_38840_ = containerId;
    }

    // Chest, dispenser, hopper and shulker box menus: the container's slots, then the player's.
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId, Inventory inventory, Container container) {
        this(menuType, containerId);
        backingSize = container.m_6643_();
        addContainerAndPlayerSlots(container, inventory);
    }

    public MenuType<?> m_6772_() { // getType
        return menuType;
    }

    protected Slot m_38897_(Slot slot) { // addSlot
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    // Container slots in rows of nine, then the player's 27 inventory slots and 9 hotbar slots.
    protected void addContainerAndPlayerSlots(Container container, Inventory inventory) {
        for (int i = 0; i < container.m_6643_(); i++) m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        int top = 32 + (container.m_6643_() + 8) / 9 * 18;
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i, 8 + i % 9 * 18, top + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, top + 58));
    }

    public Slot m_38853_(int index) { // getSlot
        return f_38839_.get(index);
    }

    public ItemStack m_142621_() { // getCarried
        return carried;
    }

    public void m_142503_(ItemStack stack) { // setCarried
        carried = stack;
    }

    /**
     * Minecraft leaves quickMoveStack to each menu. Here every menu without its own override
     * shift-clicks between its container slots and the player's slots.
     */
    public ItemStack m_7648_(Player player, int index) { // quickMoveStack
        return quickMoveBetween(index, backingSize);
    }

    /**
     * Always true here. In Minecraft each menu decides, usually by the player's distance to the
     * container.
     */
    public boolean m_6875_(Player player) { // stillValid
        return true;
    }

    public boolean m_5882_(ItemStack stack, Slot slot) { // canTakeItemForPickAll
        return true;
    }

    public void m_38946_() { // broadcastChanges: no client to update in the stand-in
    }

    public void m_150429_() { // sendAllDataToRemote: no client to update in the stand-in
    }

    // moveItemStackTo: merges into equal stacks first, then fills empty slots; shrinks the given stack.
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        // Unlike Minecraft, no slot's mayPlace is checked, so any item can land in any slot of the
        // range. The limit also comes from the container rather than from the slot.
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack there = slot.m_7993_();
                int limit = Math.min(stack.m_41741_(), slot.f_40218_.m_6893_());
                if (pass == 0 && !there.m_41619_() && ItemStack.m_150942_(there, stack)) {
                    int amount = Math.min(stack.m_41613_(), limit - there.m_41613_());
                    if (amount <= 0) continue;
                    there.m_41769_(amount);
                    stack.m_41774_(amount);
                    slot.m_5852_(there);
                    moved = true;
                } else if (pass == 1 && there.m_41619_()) {
                    ItemStack placed = stack.m_41777_();
                    placed.m_41764_(Math.min(stack.m_41613_(), limit));
                    stack.m_41774_(placed.m_41613_());
                    slot.m_5852_(placed);
                    moved = true;
                }
            }
        }
        return moved;
    }

    // Shift-click between the first containerSize slots and the player's slots after them.
    protected ItemStack quickMoveBetween(int index, int containerSize) {
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack before = stack.m_41777_();
        boolean moved = index < containerSize
                ? m_38903_(stack, containerSize, f_38839_.size(), true)
                : m_38903_(stack, 0, containerSize, false);
        if (!moved) return ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return before;
    }

    // clicked: pick up / place / merge / swap with the cursor, shift-move, hotbar swap and throw.
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        // In this stub, button is not read for PICKUP, so a right click moves or drops the whole
        // stack just as a left click does. QUICK_CRAFT, CLONE and PICKUP_ALL do nothing. Minecraft
        // splits stacks on a right click and handles those three types.
        if (slotId == -999 && type == ClickType.PICKUP) {
            if (!carried.m_41619_()) player.m_36176_(carried, true);
            carried = ItemStack.f_41583_;
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        switch (type) {
            case PICKUP -> {
                if (carried.m_41619_()) {
                    carried = inSlot;
                    slot.m_5852_(ItemStack.f_41583_);
                } else if (inSlot.m_41619_()) {
                    slot.m_5852_(carried);
                    carried = ItemStack.f_41583_;
                } else if (ItemStack.m_150942_(inSlot, carried)) {
                    int amount = Math.min(carried.m_41613_(), Math.min(inSlot.m_41741_(), slot.f_40218_.m_6893_()) - inSlot.m_41613_());
                    if (amount > 0) {
                        inSlot.m_41769_(amount);
                        carried.m_41774_(amount);
                        slot.m_5852_(inSlot);
                    }
                } else {
                    slot.m_5852_(carried);
                    carried = inSlot;
                }
            }
            case QUICK_MOVE -> m_7648_(player, slotId);
            case SWAP -> {
                Inventory inventory = player.m_150109_();
                ItemStack held = inventory.m_8020_(button);
                inventory.m_6836_(button, inSlot);
                slot.m_5852_(held);
            }
            case THROW -> {
                if (!carried.m_41619_() || inSlot.m_41619_()) return;
                ItemStack thrown = inSlot.m_41777_();
                if (button == 0) {
                    thrown.m_41764_(1);
                    inSlot.m_41774_(1);
                    slot.m_5852_(inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot);
                } else {
                    slot.m_5852_(ItemStack.f_41583_);
                }
                player.m_36176_(thrown, true);
            }
            default -> {
            }
        }
    }

    // removed: the cursor stack goes back to the inventory, or is dropped when the player is gone.
    public void m_6877_(Player player) {
        // Minecraft hands the cursor stack back only when the player is a ServerPlayer. Here any
        // player gets it back, or has it dropped.
        if (carried.m_41619_()) return;
        ItemStack stack = carried;
        carried = ItemStack.f_41583_;
        giveBack(player, stack);
    }

    protected static void giveBack(Player player, ItemStack stack) {
        if (player.m_6084_() && !(player instanceof ServerPlayer server && server.m_9232_())) {
            player.m_150109_().m_150079_(stack);
        } else {
            player.m_36176_(stack, false);
        }
    }
}
