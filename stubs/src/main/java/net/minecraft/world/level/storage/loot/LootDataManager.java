// Stand-in for Minecraft's LootDataManager (written for this project).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    /**
     * Tables come only from register here, not from data packs.
     */
    public void register(ResourceLocation id, LootTable table) { tables.put(id, table); }

    public LootTable m_278676_(ResourceLocation id) { return tables.getOrDefault(id, LootTable.f_79105_); } // getLootTable
}
