// Stand-in for Minecraft's TamableAnimal (written for this project).
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    /**
     * Keeps the owner object, not Minecraft's owner UUID.
     */
    private LivingEntity owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void m_21828_(Player player) { // tame
        owner = player;
    }

    public boolean m_21824_() { // isTame
        return owner != null;
    }

    public LivingEntity m_269323_() { // getOwner
        return owner;
    }
}
