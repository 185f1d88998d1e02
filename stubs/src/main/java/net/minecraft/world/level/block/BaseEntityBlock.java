// Stand-in for Minecraft's BaseEntityBlock (written for this project): a block with a block entity.
package net.minecraft.world.level.block;

public class BaseEntityBlock extends Block implements EntityBlock {
    public BaseEntityBlock(Properties properties) {
        super(properties);
    }
}
