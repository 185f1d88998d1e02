// Stand-in for Minecraft's StructurePiece (written for this project).
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
