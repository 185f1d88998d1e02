// Stand-in for Minecraft's LootContext (written for this project).
package net.minecraft.world.level.storage.loot;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final ResourceLocation queriedTable;

    public LootContext(ServerLevel level, Map<LootContextParam<?>, Object> params, ResourceLocation queriedTable) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.queriedTable = queriedTable;
    }

    public ServerLevel m_78952_() { return level; } // getLevel
    public boolean m_78936_(LootContextParam<?> param) { return params.containsKey(param); } // hasParam

    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) { return (T) params.get(param); } // getParamOrNull

    public <T> T m_165124_(LootContextParam<T> param) { // getParam
        T value = m_78953_(param);
        if (value == null) throw new java.util.NoSuchElementException(param.toString());
        return value;
    }

    public ResourceLocation getQueriedLootTableId() { return queriedTable; }
}
