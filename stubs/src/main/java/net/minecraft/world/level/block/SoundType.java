// Stand-in for Minecraft's SoundType (written for this project): the sound set of a block, by name; sounds are not played.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_154654_ = new SoundType("amethyst"); // AMETHYST
    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    public String toString() {
        return "SoundType[" + name + "]";
    }
}
