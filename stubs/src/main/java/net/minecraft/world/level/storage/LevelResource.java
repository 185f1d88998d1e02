// Stand-in for Minecraft's LevelResource (written for this project): a path inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78176_ = new LevelResource("playerdata"); // PLAYER_DATA_DIR
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; } // getId
}
