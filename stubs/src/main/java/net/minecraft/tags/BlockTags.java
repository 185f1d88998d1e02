// Stand-in for Minecraft's BlockTags (written for this project). Blocks fills the members.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockTags {
    public static final TagKey<Block> f_13076_ = TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), new ResourceLocation("fire")); // FIRE

    private BlockTags() {
    }
}
