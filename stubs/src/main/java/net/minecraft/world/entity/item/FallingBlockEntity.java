// Stand-in for Minecraft's FallingBlockEntity (written for this project).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private final BlockState blockState;

    public FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        // The type is null here, where Minecraft uses its falling block type.
        super(null, level);
        blockState = state;
        m_6034_(x, y, z);
        width = 0.98F;
        height = 0.98F;
    }

    public BlockState m_31980_() { // getBlockState
        return blockState;
    }
}
