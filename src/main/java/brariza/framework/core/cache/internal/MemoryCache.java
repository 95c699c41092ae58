/*
 * Stores entries in an insertion-ordered map, and every method is synchronized on the cache
 * instance. Keys therefore come back in insertion order.
 */
package brariza.framework.core.cache.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brariza.framework.core.cache.ICache;

/**
 * 메모리 캐시. 저장 순서를 유지한다.
 */
public class MemoryCache implements ICache {

    private final Map<Object, Object> store = new LinkedHashMap<Object, Object>();

    public synchronized long getElementCount() {
        return store.size();
    }

    public synchronized List<Object> keys() {
        // Returns a copy of the keys, so callers can iterate it without holding the lock while
        // other threads modify the cache.
        return new ArrayList<Object>(store.keySet());
    }

    public synchronized Object get(Object key) {
        return store.get(key);
    }

    /**
     * Reads exactly as get does, since this store keeps no access statistics.
     */
    public synchronized Object getQuiet(Object key) {
        return store.get(key);
    }

    public synchronized void put(Object key, Object value) {
        store.put(key, value);
    }

    public synchronized void removeAll() {
        store.clear();
    }
}
