// Stand-in for Minecraft's GameMasterBlockItem (written for this project): blocks only operators may place.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class GameMasterBlockItem extends BlockItem {
    public GameMasterBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
