// Stand-in for Forge's ForgeRegistries (written for this project).
package net.minecraftforge.registries;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = create("block", "net.minecraft.world.level.block.Blocks");
    public static final IForgeRegistry<Item> ITEMS = create("item", "net.minecraft.world.item.Items");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = create("mob_effect", "net.minecraft.world.effect.MobEffects");
    public static final IForgeRegistry<Potion> POTIONS = create("potion", null);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = create("enchantment", "net.minecraft.world.item.enchantment.Enchantments");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = create("entity_type", "net.minecraft.world.entity.EntityType");
    private static final IForgeRegistry<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIER_SERIALIZERS =
            new Registry<>(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, null);
    // Forge exposes this registry through a supplier; the loot-modifier loader reads codecs from it
    public static final Supplier<IForgeRegistry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            () -> LOOT_MODIFIER_SERIALIZERS;

    private ForgeRegistries() {
    }

    /**
     * Each registry here is a new stub Registry built from a key and a class name, so Registry is
     * used as a class that implements IForgeRegistry, unlike Minecraft, where Registry is an
     * interface and Forge supplies its own registry objects.
     */
    private static <T> Registry<T> create(String name, String filler) {
        return new Registry<>(ResourceKey.m_135788_(new ResourceLocation(name)), filler);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));

        private Keys() {
        }
    }
}
