// Stand-in for Minecraft's WorldData (written for this project).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public class WorldData {
    public long seed;

    public CompoundTag m_6614_() { return null; } // getLoadedPlayerTag: the singleplayer host's data, none on a dedicated server
}
