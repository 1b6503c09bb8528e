package com.belvivo.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most capacity entries. Entries are kept in order of last use (get or put), and
 * adding one beyond the capacity drops the least recently used.
 */
public class CircularQueueHasMap<K, V> {

    private final int mCapacity;
    private final LinkedHashMap<K, V> mMap;

    public CircularQueueHasMap(int capacity) {
        mCapacity = capacity;
        mMap = new LinkedHashMap<K, V>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > mCapacity;
            }
        };
    }

    public boolean containKey(K key) {
        return mMap.containsKey(key);
    }

    public V get(K key) {
        return mMap.get(key);
    }

    public void put(K key, V value) {
        mMap.put(key, value);
    }
}
