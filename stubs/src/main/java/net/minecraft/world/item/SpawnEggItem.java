// Stand-in for Minecraft's SpawnEggItem (written for this project).
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
