package com.cydevia.alm.shared.api.transaction.internal;

/**
 * Implemented by objects whose cache size callers can set.
 */
public interface WithCache {

    /**
     * Sets the cache size.
     *
     * @param size size of cache
     */
    void setCacheSize(int size);

}
