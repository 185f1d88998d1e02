// Stand-in for Minecraft's ProjectileWeaponItem (written for this project): bows and crossbows.
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.tags.ItemTags;

public abstract class ProjectileWeaponItem extends Item {
    static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.m_204117_(ItemTags.f_13161_);

    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public abstract Predicate<ItemStack> m_6437_(); // getAllSupportedProjectiles
}
