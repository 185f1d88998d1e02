// Stand-in for Minecraft's EntityBlock (written for this project): marks blocks that carry a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
