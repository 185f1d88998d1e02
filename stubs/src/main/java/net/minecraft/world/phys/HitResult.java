// Stand-in for Minecraft's HitResult (written for this project).
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type m_6662_(); // getType

    public enum Type { MISS, BLOCK, ENTITY }
}
