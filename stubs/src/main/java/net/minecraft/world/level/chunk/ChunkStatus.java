// Stand-in for Minecraft's ChunkStatus (written for this project).
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts"); // STRUCTURE_STARTS
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    public String toString() { return name; }
}
