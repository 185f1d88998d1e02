// Stand-in for Minecraft's Structure (written for this project).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;

public class Structure {
    /**
     * Vanilla's settings also hold spawn overrides between biomes and step; this record lacks
     * them.
     */
    public record StructureSettings(HolderSet<Biome> f_226689_, GenerationStep.Decoration f_226691_, TerrainAdjustment f_226692_) { } // biomes, step, terrainAdaptation

    private final StructureSettings settings;

    public Structure(StructureSettings settings) { this.settings = settings; }

    public HolderSet<Biome> m_226559_() { return settings.f_226689_(); } // biomes
    public GenerationStep.Decoration m_226619_() { return settings.f_226691_(); } // step
    public TerrainAdjustment m_226620_() { return settings.f_226692_(); } // terrainAdaptation
    public StructureSettings getModifiedStructureSettings() { return settings; }
}
