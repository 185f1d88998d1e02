// Stand-in for Minecraft's Mob (written for this project).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Always null here; Minecraft's Mob returns its current target.
     */
    public LivingEntity m_5448_() { // getTarget: no AI runs in the stand-in
        return null;
    }
}
