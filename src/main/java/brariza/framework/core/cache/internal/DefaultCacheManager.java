/*
 * Keeps named in-memory caches and, separately, one Observable per name. clearCache empties the
 * named cache and then notifies that name's observers, passing the cache name. The two maps are
 * independent, so observers can register for a name before, or without, any cache under it.
 */
package brariza.framework.core.cache.internal;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import brariza.framework.core.cache.ICache;
import brariza.framework.core.cache.ICacheManager;

/**
 * 메모리 캐시 매니저. 캐시 이름마다 Observable을 하나 두어, 캐시를 비우면 그 이름으로 관찰자에게 알린다.
 */
public class DefaultCacheManager implements ICacheManager {

    private final Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    private final Map<String, CacheObservable> observables = new ConcurrentHashMap<String, CacheObservable>();

    public ICache getCache(String cacheName) {
        return caches.get(cacheName);
    }

    public void addCache(String cacheName) {
        // computeIfAbsent keeps an existing cache, so adding the same name twice does not discard
        // its contents.
        caches.computeIfAbsent(cacheName, name -> new MemoryCache());
    }

    public void addObserver(String cacheName, Observer observer) {
        observables.computeIfAbsent(cacheName, name -> new CacheObservable()).addObserver(observer);
    }

    public void clearCache(String cacheName) {
        ICache cache = caches.get(cacheName);
        if (cache != null) {
            cache.removeAll();
        }
        CacheObservable observable = observables.get(cacheName);
        if (observable != null) {
            observable.fire(cacheName);
        }
    }

    private static class CacheObservable extends Observable {
        void fire(String cacheName) {
            // Observable.notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers(cacheName);
        }
    }
}
