// Stand-in for the host's small cache: keeps the most recently used entries up to a size.
package com.cydevia.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleCache {

    private final Map<Object, Object> entries;

    public SimpleCache(final int maxSize) {
        entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    /** The name only tells caches apart in the host's statistics. */
    public SimpleCache(final String name, final int maxSize) {
        this(maxSize);
    }

    /** The group and the concurrency level tune the host's cache; the stand-in keeps one synchronized map. */
    public SimpleCache(final String name, final int maxSize, final String group, final int concurrencyLevel) {
        this(maxSize);
    }

    public synchronized Object get(Object key) {
        return entries.get(key);
    }

    public synchronized void put(Object key, Object value) {
        entries.put(key, value);
    }
}
