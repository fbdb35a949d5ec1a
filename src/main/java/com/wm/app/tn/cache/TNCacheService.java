package com.wm.app.tn.cache;

import com.wm.app.tn.cache.impl.EhCacheManager;

/**
 * Holds the cache manager of the engine.
 */
public class TNCacheService {

    /**
     * Built when the class loads, so every caller shares one cache manager for the process.
     */
    private static final TNCacheService instance = new TNCacheService();
    private final ICacheManager cacheManager = new EhCacheManager();

    public static TNCacheService getInstance() {
        return instance;
    }

    public ICacheManager getCacheManager() {
        return cacheManager;
    }
}
