// Stand-in for Minecraft's Biome (written for this project).
package net.minecraft.world.level.biome;

public class Biome {
}
