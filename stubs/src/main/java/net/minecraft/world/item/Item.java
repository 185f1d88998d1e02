// Stand-in for Minecraft's Item (written for this project).
package net.minecraft.world.item;

import java.util.List;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final Holder.Reference<Item> builtInRegistryHolder = new Holder.Reference<>(this);
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final FoodProperties food;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.food = properties.food;
    }

    public Holder.Reference<Item> m_204114_() { // builtInRegistryHolder
        return builtInRegistryHolder;
    }

    public int m_41459_() { // getMaxStackSize
        return maxStackSize;
    }

    public int m_41462_() { // getMaxDamage
        return maxDamage;
    }

    public boolean m_41472_() { // isEdible
        return food != null;
    }

    // Forge's IForgeItem#getFoodProperties
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) {
        return food;
    }

    public Rarity m_41460_(ItemStack stack) { // getRarity: enchanted stacks rise a step, up to EPIC
        if (!stack.m_41793_()) return rarity;
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public UseAnim m_6164_(ItemStack stack) { // getUseAnimation
        return food != null ? UseAnim.EAT : UseAnim.NONE;
    }

    public ItemStack m_7968_() { // getDefaultInstance
        return new ItemStack(this);
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) { // appendHoverText
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { // getDefaultAttributeModifiers
        return ArrayListMultimap.create();
    }

    public String m_5524_() { // getDescriptionId
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_7626_(ItemStack stack) { // getName
        return Component.m_237115_(m_5524_());
    }

    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        FoodProperties food;

        public Properties m_41487_(int size) { // stacksTo
            // Nothing checks for a durability here, whereas Minecraft throws when stacksTo is used
            // on an item with durability. In this stub a durability wins later, in the Item
            // constructor, which forces a stack size of 1.
            maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) { // durability
            maxDamage = damage;
            return this;
        }

        public Properties m_41497_(Rarity value) { // rarity
            rarity = value;
            return this;
        }

        public Properties m_41489_(FoodProperties value) { // food
            food = value;
            return this;
        }
    }
}
