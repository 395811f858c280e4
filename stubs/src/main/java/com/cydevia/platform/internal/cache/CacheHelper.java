// Stand-in for the host's helper of named caches: Ehcache caches of the default CacheManager (its failsafe configuration).
package com.cydevia.platform.internal.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public final class CacheHelper {

    private CacheHelper() {
    }

    /** The cache of the name, created where there is none yet. */
    public static Cache getOrCreateCache(String name) {
        CacheManager manager = CacheManager.getInstance();
        manager.addCacheIfAbsent(name);
        return manager.getCache(name);
    }

    /** The value kept under the key, or null. */
    public static Object get(Cache cache, Object key) {
        Element element = cache.get(key);
        return element == null ? null : element.getObjectValue();
    }

    public static void put(Cache cache, Object key, Object value) {
        cache.put(new Element(key, value));
    }
}
