// Stand-in for Minecraft's ShulkerBoxMenu (written for this project).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.f_39976_, containerId, inventory, container);
    }
}
