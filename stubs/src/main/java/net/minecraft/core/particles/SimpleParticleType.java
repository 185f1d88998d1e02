// Stand-in for Minecraft's SimpleParticleType (written for this project): a named particle with no options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String name;

    SimpleParticleType(String name) {
        this.name = name;
    }

    public String toString() {
        return "minecraft:" + name;
    }
}
