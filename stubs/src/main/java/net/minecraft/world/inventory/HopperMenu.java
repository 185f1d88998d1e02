// Stand-in for Minecraft's HopperMenu (written for this project).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.f_39972_, containerId, inventory, container);
    }
}
