package com.wm.app.tn.doc;

import com.wm.app.tn.cache.TNCacheService;
import com.wm.app.tn.cache.impl.EhCacheManager;

import net.sf.ehcache.Element;

/**
 * Knows which reservation holds the content of a document's part, in the cache CACHE_NAME under
 * the key "docId:partName".
 */
public class BizDocContentCacheMgr {

    public static final String CACHE_NAME = "BizDocContentCache";

    /**
     * @return the id of the reservation holding that part, or null when none is cached
     */
    public static String getFromCache(String docId, String partName) {
        // The cast holds because TNCacheService always makes an EhCacheManager. addCacheIfAbsent
        // creates the cache on first use. For document 42 and part body, the key is "42:body".
        Element e = ((EhCacheManager) TNCacheService.getInstance().getCacheManager()).getNativeCacheManager()
                .addCacheIfAbsent(CACHE_NAME).get(docId + ":" + partName);
        return e == null ? null : (String) e.getObjectValue();
    }
}
