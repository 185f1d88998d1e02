// Stand-in for Minecraft's EnchantedBookItem (written for this project): books keep their enchantments under "StoredEnchantments".
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) {
        super(properties);
    }

    public static ListTag m_41163_(ItemStack stack) { // getEnchantments
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    public static ItemStack m_41161_(EnchantmentInstance instance) { // createForEnchantment
        ItemStack book = new ItemStack(Items.f_42690_);
        ListTag stored = m_41163_(book);
        CompoundTag entry = new CompoundTag();
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(instance.f_44947_);
        entry.m_128359_("id", String.valueOf(id));
        // The level is written as an int, where Minecraft stores it as a short.
        entry.m_128405_("lvl", instance.f_44948_);
        stored.add(entry);
        book.m_41784_().m_128365_("StoredEnchantments", stored);
        return book;
    }
}
