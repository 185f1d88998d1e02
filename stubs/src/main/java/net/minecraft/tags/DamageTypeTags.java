// Stand-in for Minecraft's DamageTypeTags (written for this project).
// Vanilla puts minecraft:out_of_world and minecraft:generic_kill in bypasses_invulnerability; DamageSource answers membership.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(DAMAGE_TYPE, new ResourceLocation("bypasses_invulnerability")); // BYPASSES_INVULNERABILITY

    private DamageTypeTags() {
    }
}
