// Stand-in for Guava's ArrayListMultimap (written for this project).
package com.google.common.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ArrayListMultimap<K, V> implements Multimap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    private ArrayListMultimap() {
    }

    public static <K, V> ArrayListMultimap<K, V> create() {
        return new ArrayListMultimap<>();
    }

    public Collection<V> get(K key) {
        return map.getOrDefault(key, List.of());
    }

    public boolean put(K key, V value) {
        return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Collection<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> entries = new ArrayList<>();
        map.forEach((key, values) -> values.forEach(value -> entries.add(Map.entry(key, value))));
        return entries;
    }
}
