package oracle.apmaas.common.utility.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bound, thread-safe cache: past its maximum size the least recently used entry goes.
 */
public class LruCache<K, V> {
    private final Map<K, V> entries;

    public LruCache(String name, final int maxSize) {
        // access order makes the eldest entry the least recently used one
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This is checked after every insert, so the map never stays above maxSize; a
                // maxSize of 0 keeps nothing.
                return size() > maxSize;
            }
        };
    }

    /**
     * Reads are synchronized too: in access order, get moves the entry to the end, which changes
     * the map.
     */
    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
