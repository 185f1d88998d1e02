// Stand-in for Minecraft's Abilities (written for this project).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // mayfly
    public boolean f_35937_; // instabuild
    public boolean f_35938_ = true; // mayBuild
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public void m_35943_(float speed) { // setFlyingSpeed
        flyingSpeed = speed;
    }

    public void m_35948_(float speed) { // setWalkingSpeed
        walkingSpeed = speed;
    }

    public void m_35945_(CompoundTag tag) { // addSaveData
        CompoundTag abilities = new CompoundTag();
        abilities.m_128379_("invulnerable", f_35934_);
        abilities.m_128379_("flying", f_35935_);
        abilities.m_128379_("mayfly", f_35936_);
        abilities.m_128379_("instabuild", f_35937_);
        abilities.m_128379_("mayBuild", f_35938_);
        abilities.m_128350_("flySpeed", flyingSpeed);
        abilities.m_128350_("walkSpeed", walkingSpeed);
        tag.m_128365_("abilities", abilities);
    }

    /**
     * Checks only that keys exist, not their tag types as Minecraft does, and reads walkSpeed on
     * its own, where Minecraft reads it only alongside flySpeed.
     */
    public void m_35950_(CompoundTag tag) { // loadSaveData
        if (!tag.m_128441_("abilities")) return;
        CompoundTag abilities = tag.m_128469_("abilities");
        f_35934_ = abilities.m_128471_("invulnerable");
        f_35935_ = abilities.m_128471_("flying");
        f_35936_ = abilities.m_128471_("mayfly");
        f_35937_ = abilities.m_128471_("instabuild");
        if (abilities.m_128441_("mayBuild")) f_35938_ = abilities.m_128471_("mayBuild");
        if (abilities.m_128441_("flySpeed")) flyingSpeed = abilities.m_128457_("flySpeed");
        if (abilities.m_128441_("walkSpeed")) walkingSpeed = abilities.m_128457_("walkSpeed");
    }
}
