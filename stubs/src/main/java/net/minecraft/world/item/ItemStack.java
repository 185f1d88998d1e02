// Stand-in for Minecraft's ItemStack (written for this project): an item, a count and an optional NBT tag.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.stream.Stream;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null); // EMPTY
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag saved) { // of; unknown items load as EMPTY
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(saved.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public boolean m_41619_() { // isEmpty
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() { // getItem
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) { // is(Item)
        return m_41720_() == other;
    }

    public boolean m_204117_(TagKey<Item> key) { // is(TagKey)
        return m_41720_().m_204114_().m_203656_(key);
    }

    public Stream<TagKey<Item>> m_204131_() { // getTags
        return m_41720_().m_204114_().m_203616_();
    }

    public int m_41613_() { // getCount
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int value) { // setCount
        count = value;
    }

    public void m_41769_(int amount) { // grow
        count += amount;
    }

    public void m_41774_(int amount) { // shrink
        count -= amount;
    }

    /**
     * Only the item, count and tag are copied; vanilla's copy also carries the pop time, and
     * Forge's also carries capability data.
     */
    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public int m_41741_() { // getMaxStackSize
        return m_41720_().m_41459_();
    }

    public boolean m_41753_() { // isStackable
        return m_41741_() > 1;
    }

    public int m_41776_() { // getMaxDamage
        return m_41720_().m_41462_();
    }

    public boolean m_41614_() { // isEdible
        return m_41720_().m_41472_();
    }

    // Forge's IForgeItemStack#getFoodProperties
    public FoodProperties getFoodProperties(LivingEntity entity) {
        return m_41720_().getFoodProperties(this, entity);
    }

    public UseAnim m_41780_() { // getUseAnimation
        return m_41720_().m_6164_(this);
    }

    public Rarity m_41791_() { // getRarity
        return m_41720_().m_41460_(this);
    }

    /**
     * These are always the item's defaults for the slot, unlike vanilla, which uses the stack's
     * own AttributeModifiers list when its tag has one; Forge then also posts
     * ItemAttributeModifierEvent.
     */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) { // getAttributeModifiers
        return m_41619_() ? ArrayListMultimap.create() : item.m_7167_(slot);
    }

    // Forge's ICapabilityProvider#getCapability: vanilla stacks carry no capabilities
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }

    public boolean m_41782_() { // hasTag
        return tag != null;
    }

    public CompoundTag m_41783_() { // getTag
        return tag;
    }

    public void m_41751_(CompoundTag value) { // setTag
        tag = value;
    }

    public CompoundTag m_41784_() { // getOrCreateTag
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41737_(String key) { // getTagElement: the compound under key, or null
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) { // getOrCreateTagElement
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    public boolean m_41793_() { // isEnchanted
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /**
     * A Name that parses to null stays in the display tag here, where vanilla removes it before
     * falling back to the item's name.
     */
    public Component m_41786_() { // getHoverName: the custom name when set, else the item's name
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (name != null) return name;
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) { // setHoverName
        CompoundTag display = m_41698_("display");
        if (name == null) display.m_128473_("Name");
        else display.m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) { // isSameItemSameTags
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
