// Stand-in for Forge's ForgeCapabilities (written for this project).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;

public final class ForgeCapabilities {
    public static final Capability<IEnergyStorage> ENERGY = new Capability<>(IEnergyStorage.class.getName());

    private ForgeCapabilities() {}
}
