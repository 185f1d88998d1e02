/*
 * Charges and inspects item stacks through the Forge Energy capability. The public fill looks up
 * the stack's energy storage and passes it to the private overload. That overload keeps offering
 * the missing amount until the storage is full, accepts nothing, or PASSES offers are used.
 * Runtime exceptions are logged and reported as false. powered only asks whether the stack has
 * storage with a positive capacity.
 */
package dev.sollevan.loot;

import com.mojang.logging.LogUtils;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/** Forge Energy capability charging for item stacks. */
public final class EnergyCharge {
    /** Upper bound on charge offers, so a battery that keeps accepting energy cannot loop forever. */
    private static final int PASSES = 4096;

    private EnergyCharge() {}

    public static boolean fill(ItemStack stack) {
        if (stack.m_41619_()) return false;
        try {
            return stack.getCapability(ForgeCapabilities.ENERGY)
                .map(EnergyCharge::fill).orElse(false);
        } catch (RuntimeException refused) {
            // Logs the exception text only, without a stack trace.
            LogUtils.getLogger().warn("Could not charge {}: {}", stack, refused.toString());
            return false;
        }
    }

    private static boolean fill(IEnergyStorage battery) {
        int capacity = battery.getMaxEnergyStored();
        if (capacity <= 0) return false;
        // Each pass offers just the missing room; storage accepting 1000 per call with capacity
        // 10000 fills in 10 passes.
        for (int pass = 0; pass < PASSES && battery.getEnergyStored() < capacity; pass++) {
            int room = capacity - battery.getEnergyStored();
            // Stops early once the storage accepts nothing, so a full or input-limited battery
            // ends the loop.
            if (battery.receiveEnergy(room, false) <= 0) break;
        }
        // Reports success only when the stored energy reaches capacity, not for a partial charge.
        return battery.getEnergyStored() >= capacity;
    }

    public static boolean powered(ItemStack stack) {
        if (stack.m_41619_()) return false;
        try {
            return stack.getCapability(ForgeCapabilities.ENERGY)
                .map(battery -> battery.getMaxEnergyStored() > 0).orElse(false);
        } catch (RuntimeException unreadable) {
            return false;
        }
    }
}
