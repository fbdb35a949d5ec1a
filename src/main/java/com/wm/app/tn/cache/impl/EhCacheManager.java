package com.wm.app.tn.cache.impl;

import com.wm.app.tn.cache.ICacheManager;

import net.sf.ehcache.CacheManager;

/**
 * The cache manager backed by ehcache.
 */
public class EhCacheManager implements ICacheManager {

    /**
     * CacheManager.create() returns the process-wide ehcache singleton, creating it on first use.
     */
    private final CacheManager manager = CacheManager.create();

    public CacheManager getNativeCacheManager() {
        return manager;
    }
}
