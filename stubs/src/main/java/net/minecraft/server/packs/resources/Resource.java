// Stand-in for Minecraft's Resource (written for this project).
package net.minecraft.server.packs.resources;

public class Resource {
    private final String packId;

    public Resource(String packId) { this.packId = packId; }

    public String m_215506_() { return packId; } // sourcePackId
}
