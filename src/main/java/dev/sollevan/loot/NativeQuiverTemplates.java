/*
 * Clears a Spartan Weaponry quiver stack's tag and checks that the quiver's own capability writes
 * back an "Ammo" entry whose "Size" matches its item handler's slot count. The capability is
 * reached by reflection; stacks of any other item class return at once, unchanged.
 */
package dev.sollevan.loot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.IItemHandler;

final class NativeQuiverTemplates {
    private static final String ITEM_PACKAGE = "com.oblivioussp.spartanweaponry.item.";

    private NativeQuiverTemplates() {
    }

    static void initialize(ItemStack stack) {
        var type = stack.m_41720_().getClass().getName();
        // Exact class-name matching, so subclasses of the two quiver items are skipped too.
        if (!type.equals(ITEM_PACKAGE + "QuiverArrowItem") && !type.equals(ITEM_PACKAGE + "QuiverBoltItem"))
            return;

        try {
            var modClass = Class.forName("com.oblivioussp.spartanweaponry.init.ModCapabilities");
            @SuppressWarnings("unchecked")
            var inventory = (Capability<Object>) modClass.getField("QUIVER_ITEM_CAPABILITY").get(null);
            var provider = stack.getCapability(inventory).resolve().orElseThrow(
                    () -> new IllegalStateException("Spartan quiver has no native inventory capability"));
            if (!(provider instanceof IItemHandler handler))
                throw new IllegalStateException("Spartan quiver has an unexpected inventory provider");

            // A fresh tag must come back with the quiver's "Ammo" inventory sized like its handler.
            stack.m_41751_(new CompoundTag());
            var ammo = stack.m_41737_("Ammo");
            // A missing "Ammo" tag fails the same way as a wrong size.
            if (ammo == null || ammo.m_128451_("Size") != handler.getSlots())
                throw new IllegalStateException("Spartan quiver did not serialize its native inventory capacity");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot initialize native Spartan quiver inventory", error);
        }
    }
}
