// Stand-in for Minecraft's PackRepository (written for this project).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public void addPackFinder(RepositorySource source) { sources.add(source); }

    public void m_10506_() { // reload: asks every source again; required packs are always selected
        available.clear();
        for (RepositorySource source : sources) source.m_7686_(pack -> available.put(pack.m_10446_(), pack));
        selected.retainAll(available.keySet());
        // Required packs are appended at the end here; the game inserts each one at its default
        // position, top or bottom, and keeps fixed packs in place.
        for (Pack pack : available.values()) if (pack.m_10449_()) selected.add(pack.m_10446_());
    }

    public void m_10509_(Collection<String> ids) { // setSelected
        selected.clear();
        for (String id : ids) if (available.containsKey(id)) selected.add(id);
        for (Pack pack : available.values()) if (pack.m_10449_()) selected.add(pack.m_10446_());
    }

    public Collection<String> m_10523_() { return List.copyOf(selected); } // getSelectedIds
    public Pack m_10507_(String id) { return available.get(id); } // getPack
}
