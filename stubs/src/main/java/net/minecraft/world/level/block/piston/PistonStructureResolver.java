// Stand-in for Minecraft's PistonStructureResolver (written for this project): the straight line of blocks a piston moves.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Unlike vanilla, only the straight line of non-air blocks is moved, with no sticky branches and
 * no immovable-block or breakable-block checks.
 */
public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? facing : facing.m_122424_();
        this.start = extending ? pistonPos.m_121945_(facing) : pistonPos.m_121945_(facing).m_121945_(facing);
    }

    public boolean m_60422_() { // resolve
        toPush.clear();
        BlockPos at = start;
        while (!level.m_8055_(at).m_60795_()) {
            if (toPush.size() == MAX_PUSH) { toPush.clear(); return false; }
            toPush.add(at);
            at = at.m_121945_(pushDirection);
        }
        return true;
    }

    public List<BlockPos> m_60436_() { return toPush; } // getToPush
}
