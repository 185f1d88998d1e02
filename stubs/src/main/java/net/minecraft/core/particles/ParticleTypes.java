// Stand-in for Minecraft's ParticleTypes (written for this project).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("enchant"); // ENCHANT
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("end_rod"); // END_ROD
    public static final SimpleParticleType f_123815_ = new SimpleParticleType("firework"); // FIREWORK

    private ParticleTypes() {
    }
}
