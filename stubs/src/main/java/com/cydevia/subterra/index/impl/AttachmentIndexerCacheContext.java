// Stand-in for the host index's scope of an indexing run that caches the extracted text of attachments (by URL).
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.SimpleCache;

public final class AttachmentIndexerCacheContext implements AutoCloseable {

    private static final ThreadLocal<SimpleCache> CACHE = new ThreadLocal<>();

    private final SimpleCache previous;

    /** Opens the scope on the current thread until closed. */
    public AttachmentIndexerCacheContext() {
        previous = CACHE.get();
        CACHE.set(new SimpleCache(100));
    }

    /** The cache of the current thread's indexing run, null outside one. */
    public static SimpleCache getCache() {
        return CACHE.get();
    }

    @Override
    public void close() {
        CACHE.set(previous);
    }
}
