// Stand-in for Minecraft's FluidState (written for this project): water blocks hold water, all else nothing.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private static final FluidState EMPTY = new FluidState(true), WATER = new FluidState(false);
    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    public static FluidState of(BlockState state) { return state.m_60734_() == Blocks.f_49990_ ? WATER : EMPTY; }

    public boolean m_76178_() { return empty; } // isEmpty
}
