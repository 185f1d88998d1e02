// Stand-in for Minecraft's StructureStart (written for this project).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final ChunkPos chunk;
    private final List<StructurePiece> pieces;
    private final BoundingBox box;

    public StructureStart(ChunkPos chunk, List<StructurePiece> pieces, BoundingBox box) {
        this.chunk = chunk; this.pieces = pieces; this.box = box;
    }

    public boolean m_73603_() { return !pieces.isEmpty(); } // isValid
    public ChunkPos m_163625_() { return chunk; } // getChunkPos
    /**
     * Vanilla derives the box from the pieces; here it is given.
     */
    public BoundingBox m_73601_() { return box; } // getBoundingBox
    public List<StructurePiece> m_73602_() { return pieces; } // getPieces
}
