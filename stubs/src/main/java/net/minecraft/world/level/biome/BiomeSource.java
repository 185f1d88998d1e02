// Stand-in for Minecraft's BiomeSource (written for this project).
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public class BiomeSource {
    public Set<Holder<Biome>> m_207840_() { return Set.of(); } // possibleBiomes: no biome registry is loaded in the stand-in
}
