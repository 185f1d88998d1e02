// Stand-in for Minecraft's Heightmap (written for this project).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike vanilla, the motion and ocean-floor types never check whether a block blocks motion.
 */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        public boolean m_64299_(BlockState state) { // isOpaque: whether the block counts for this heightmap
            if (state.m_60795_()) return false;
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE, MOTION_BLOCKING -> true;
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> state.m_60734_() != Blocks.f_49990_;
                case MOTION_BLOCKING_NO_LEAVES -> !(state.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
