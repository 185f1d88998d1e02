/*
 * Refuses to go on unless each open menu is a known kind and everything it would hand back fits,
 * then calls m_6915_. closeForSnapshot gathers stacks from f_36096_ and, when it is a different
 * menu, from f_36095_ into one list. requireCapacity replays that list against copies of the
 * inventory and throws on any leftover. Every check throws before m_6915_ runs.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

final class OriginalMenuSettlement
{
    private OriginalMenuSettlement() {}

    static void closeForSnapshot(ServerPlayer player)
    {
        var active = player.f_36096_;
        var returns = new ArrayList<ItemStack>();
        collectReturns(active, returns);
        // When both fields hold the same menu it is gathered once, so its stacks are not counted
        // twice.
        if (active != player.f_36095_) collectReturns(player.f_36095_, returns);

        // Fail before closing or mutating anything; a refused start must leave
        // the menu contents untouched.
        requireCapacity(player, returns);
        player.m_6915_();
        // A second call is made only when two distinct menus were gathered above.
        if (active != player.f_36095_) player.m_6915_();
    }

    private static void collectReturns(AbstractContainerMenu menu,
                                       List<ItemStack> returns)
    {
        var name = menu.getClass().getName();
        if (!name.startsWith("net.minecraft.world.inventory."))
            throw new IllegalStateException(
                    "Stow held items and close the open mod menu before starting a round.");

        var type = name.substring("net.minecraft.world.inventory.".length());
        int first = 0;
        int size;
        // Each case sets the slots to gather, first through first + size - 1: InventoryMenu gives
        // slots 1 to 4, CraftingMenu slots 1 to 9, and the container-backed kinds none. Any other
        // name throws, including nested classes, whose names carry a dollar sign.
        switch (type)
        {
            case "InventoryMenu" ->
            {
                first = 1;
                size = 4;
            }
            case "CraftingMenu" ->
            {
                first = 1;
                size = 9;
            }
            case "AnvilMenu", "GrindstoneMenu", "CartographyTableMenu", "EnchantmentMenu", "MerchantMenu" ->
            {
                size = 2;
            }
            case "SmithingMenu", "LoomMenu" ->
            {
                size = 3;
            }
            case "BeaconMenu", "StonecutterMenu" ->
            {
                size = 1;
            }
            case "ChestMenu", "DispenserMenu", "HopperMenu", "ShulkerBoxMenu",
                 "FurnaceMenu", "BlastFurnaceMenu", "SmokerMenu", "BrewingStandMenu",
                 "HorseInventoryMenu", "LecternMenu" -> size = 0;
            default -> throw new IllegalStateException(
                    "Stow held items and close the open menu before starting a round.");
        }

        if (!menu.m_142621_().m_41619_()) returns.add(menu.m_142621_().m_41777_());
        // Only the menu's temporary input slots are handed back on close;
        // container-backed menus contribute just the cursor stack.
        for (int i = first; i < first + size; i++)
        {
            var stack = menu.m_38853_(i).m_7993_();
            if (!stack.m_41619_()) returns.add(stack.m_41777_());
        }
    }

    private static void requireCapacity(ServerPlayer player, List<ItemStack> returns)
    {
        var inventory = player.m_150109_();
        var main = new ArrayList<ItemStack>();
        // Only copies are changed. merging starts with the very same copy objects as main and then
        // adds copies of f_35976_, so a change made through one list at a main index also shows in
        // the other.
        inventory.f_35974_.forEach(stack -> main.add(stack.m_41777_()));
        var merging = new ArrayList<>(main);
        inventory.f_35976_.forEach(stack -> merging.add(stack.m_41777_()));

        for (var returning : returns)
        {
            int remaining = returning.m_41613_();
            for (var slot : merging)
            {
                // The first pass tops up non-empty slots that pass m_41753_ and m_150942_ against
                // the returning stack, up to the smaller of m_6893_ and the slot's m_41741_. If
                // remaining is 10, a slot already at 60 with a limit of 64 takes 4, leaving 6.
                if (slot.m_41619_() || !slot.m_41753_() || !ItemStack.m_150942_(slot, returning)) continue;
                int limit = Math.min(inventory.m_6893_(), slot.m_41741_());
                int moved = Math.min(Math.max(0, limit - slot.m_41613_()), remaining);
                slot.m_41769_(moved);
                remaining -= moved;
            }
            // The second pass fills only main slots where m_41619_ is true, never f_35976_ slots.
            // The placed copy is written into both lists so later returns can merge onto it.
            for (int i = 0; i < main.size() && remaining > 0; i++)
            {
                if (!main.get(i).m_41619_()) continue;
                var placed = returning.m_41777_();
                int moved = Math.min(Math.min(inventory.m_6893_(), placed.m_41741_()), remaining);
                placed.m_41764_(moved);
                remaining -= moved;
                main.set(i, placed);
                merging.set(i, placed);
            }
            // Later returns see the slots that earlier ones filled, and the first return that
            // cannot fully fit throws.
            if (remaining != 0) throw new IllegalStateException(
                    "Make room for your cursor and crafting items, then close the menu and start again. "
                            + "Nothing has been cleared.");
        }
    }

}
