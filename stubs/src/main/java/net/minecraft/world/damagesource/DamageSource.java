// Stand-in for Minecraft's DamageSource (written for this project).
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * Lacks Minecraft's direct entity and source position; keeps only the causer.
 */
public class DamageSource {
    private final DamageType type;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public Entity m_7639_() { // getEntity
        return causingEntity;
    }

    public boolean m_269533_(TagKey<DamageType> tag) { // is
        return type.inTag(tag.f_203868_().toString());
    }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
