// Stand-in for Minecraft's ItemTags (written for this project). Items fills the members.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemTags {
    public static final TagKey<Item> f_13161_ = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), new ResourceLocation("arrows")); // ARROWS

    private ItemTags() {
    }
}
