// Stand-in for Minecraft's PrimedTnt (written for this project).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    public PrimedTnt(Level level, double x, double y, double z) {
        super(null, level);
        m_6034_(x, y, z);
        width = 0.98F;
        height = 0.98F;
    }
}
