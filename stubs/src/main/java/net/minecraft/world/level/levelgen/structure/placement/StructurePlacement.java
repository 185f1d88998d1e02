// Stand-in for Minecraft's StructurePlacement (written for this project).
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) { this.salt = salt; }

    public int salt() { return salt; }
}
