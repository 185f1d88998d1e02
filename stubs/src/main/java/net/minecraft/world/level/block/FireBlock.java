// Stand-in for Minecraft's FireBlock (written for this project).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    public FireBlock(Properties properties) {
        super(properties);
    }

    // tick: vanilla fire spreads and burns out here; the stand-in does not simulate fire.
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }
}
