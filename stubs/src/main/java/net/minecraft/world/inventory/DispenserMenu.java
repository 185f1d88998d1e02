// Stand-in for Minecraft's DispenserMenu (written for this project).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.f_39963_, containerId, inventory, container);
    }
}
