// Stand-in for Minecraft's DamageSources (written for this project).
package net.minecraft.world.damagesource;

public class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();
    private static final DamageType OUT_OF_WORLD = new DamageType("outOfWorld",
            "minecraft:bypasses_armor", "minecraft:bypasses_invulnerability");

    public DamageSource m_269341_() { // fellOutOfWorld
        return new DamageSource(OUT_OF_WORLD, null);
    }
}
