// Stand-in for Minecraft's BlockHitResult (written for this project).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final boolean miss;

    /**
     * Location, direction and inside are dropped here; Minecraft's BlockHitResult keeps them.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(pos, false); }

    private BlockHitResult(BlockPos pos, boolean miss) {
        this.pos = pos;
        this.miss = miss;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(pos, true); } // miss

    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; } // getType

    public BlockPos m_82425_() { return pos; } // getBlockPos
}
