// Stand-in for Minecraft's RandomSpreadStructurePlacement (written for this project).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing, separation;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
    }

    public int m_205003_() { return spacing; } // spacing
    public int m_205004_() { return separation; } // separation

    // getPotentialStructureChunk: one candidate per spacing-sized cell, offset by a random amount seeded from the cell.
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing), cellZ = Math.floorDiv(chunkZ, spacing);
        // This seeding is not vanilla's, so candidate chunks differ from a real world with the
        // same seed.
        Random random = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + salt());
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }
}
