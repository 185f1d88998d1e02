// Stand-in for Minecraft's ChunkGenerator (written for this project): a flat world of one ground block up to the surface.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkGenerator {
    public static final int SURFACE = 63;
    private final BiomeSource biomes = new BiomeSource();
    public boolean empty; // a flat generator without layers (a void dimension such as sollevan:lobby)

    public BiomeSource m_62218_() { return biomes; } // getBiomeSource

    static BlockState generated(Level level, int y) {
        boolean empty = level instanceof ServerLevel server && server.m_7726_().m_8481_().empty;
        return !empty && y >= level.m_141937_() && y <= SURFACE ? Blocks.f_50470_.m_49966_() : Blocks.f_50016_.m_49966_();
    }
}
