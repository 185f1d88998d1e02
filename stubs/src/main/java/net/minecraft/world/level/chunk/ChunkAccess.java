// Stand-in for Minecraft's ChunkAccess (written for this project).
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    protected final ChunkPos pos;

    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }

    public abstract BlockState m_8055_(BlockPos pos); // getBlockState
    public abstract BlockEntity m_7702_(BlockPos pos); // getBlockEntity
    public abstract int m_5885_(Heightmap.Types type, int x, int z); // getHeight: y of the top block in the column
    public Map<Structure, StructureStart> m_6633_() { return Map.of(); } // getAllStarts: the flat generator places no structures
}
