// Stand-in for Guava's Multimap (written for this project): keys to several values.
package com.google.common.collect;

import java.util.Collection;
import java.util.Map;

public interface Multimap<K, V> {
    Collection<V> get(K key);

    boolean put(K key, V value);

    Collection<Map.Entry<K, V>> entries();
}
