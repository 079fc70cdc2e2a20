package com.telbetix.kokos.cachejdbcdriver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results kept in this JVM's memory, shared by the connections with the same cache key (backend URL,
 * user and password).
 */
public class MemoryCacheManager implements CacheManager {
    /**
     * Static, so entries outlive a manager and are shared by every instance built with the same
     * cache key; a map is cleared but never removed.
     */
    private static final Map<String, Map<String, CachedResultSet>> CACHES = new ConcurrentHashMap<>();
    private final Map<String, CachedResultSet> cache;

    public MemoryCacheManager(String cacheKey) {
        // computeIfAbsent is atomic, so two connections opening together get the same map.
        this.cache = CACHES.computeIfAbsent(cacheKey, key -> new ConcurrentHashMap<>());
    }

    @Override
    public CachedResultSet getCachedResult(String query) {
        return cache.get(query);
    }

    @Override
    public void cacheResult(String query, CachedResultSet cachedResult) {
        // ConcurrentHashMap rejects null, so a null key or result throws NullPointerException.
        cache.put(query, cachedResult);
    }

    @Override
    public void clearCache() {
        cache.clear();
    }
}
