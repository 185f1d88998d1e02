package dev.sollevan.loot;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

/** The weapon subset of the combat pools, used for lucky weapon rolls. */
public final class LuckyWeaponPool {
    private LuckyWeaponPool() {}

    /** Weapons from `combatPools`, restricted to tiers the LUCKY_WEAPON profile actually draws. */
    public static Map<Tier, List<LootEntry>> build(Map<Tier, List<LootEntry>> combatPools) {
        EnumMap<Tier, List<LootEntry>> result = new EnumMap<>(Tier.class);
        for (Tier tier : Tier.values()) {
            // Tiers the profile gives zero weight are left out, so the picker never draws them.
            if (WeightProfile.LUCKY_WEAPON.weight(tier) == 0) continue;
            List<LootEntry> weapons = combatPools.getOrDefault(tier, List.of()).stream().filter(LuckyWeaponPool::isWeapon).toList();
            // Tiers with no weapons are omitted. An entirely empty result leaves LootService with
            // no lucky weapon picker.
            if (!weapons.isEmpty()) result.put(tier, weapons);
        }
        // The returned map cannot be modified.
        return Map.copyOf(result);
    }

    /**
     * A whitelist: hard-excluded items, armor, blocks, shields, non-axe diggers and
     * enchanted stacks never qualify. Swords, axes and tridents always do, projectile
     * weapons only with a native arrow companion, and anything else only with a
     * main-hand ADDITION attack bonus of 7 or more.
     */
    public static boolean isWeapon(LootEntry entry) {
        ItemStack stack = entry.template(); Item item = stack.m_41720_(); ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        if (id == null || LootPoolBuilder.hardExclusion(id, item) != null) return false;
        // && binds tighter than ||, so only diggers that are not axes are rejected here.
        if (item instanceof ArmorItem || item instanceof BlockItem || item instanceof ShieldItem || item instanceof DiggerItem && !(item instanceof AxeItem)) return false;
        // Enchanted templates never qualify.
        if (stack.m_41793_()) return false;
        if (item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem) return true;
        if (item instanceof ProjectileWeaponItem) return !LootPoolBuilder.nativeArrowCompanion(item).m_41619_();
        // Only ADDITION modifiers in the main-hand slot are summed; for example, +6 and +2 give 8,
        // which qualifies.
        double attack = 0.0; for (AttributeModifier modifier : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) attack += modifier.m_22218_();
        // The isFinite check rejects NaN and infinite sums.
        return Double.isFinite(attack) && attack >= 7.0;
    }
}
