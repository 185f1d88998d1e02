// Stand-in for Minecraft's Projectile (written for this project).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    /**
     * Keeps the owner object, not Minecraft's owner UUID.
     */
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) { // setOwner
        this.owner = owner;
    }

    public Entity m_19749_() { // getOwner
        return owner;
    }
}
