// Stand-in for Minecraft's Biomes (written for this project).
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Vanilla keys every biome; this stub keys only two.
 */
public final class Biomes {
    public static final ResourceKey<Biome> f_48203_ = key("desert"); // DESERT
    public static final ResourceKey<Biome> f_186761_ = key("snowy_plains"); // SNOWY_PLAINS

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) { return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("worldgen/biome")), new ResourceLocation(name)); }
}
