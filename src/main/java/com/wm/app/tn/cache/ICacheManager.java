package com.wm.app.tn.cache;

/**
 * A cache manager of the engine; an implementation gives access to the caches of its library.
 */
public interface ICacheManager {
}
