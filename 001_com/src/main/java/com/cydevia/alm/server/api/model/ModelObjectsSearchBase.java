package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.platform.internal.cache.CacheHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.ehcache.Cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lazy search result whose query runs on first use and is reused after that. Every read method
 * goes through the same cached result. Size can be answered from a shared cache keyed by the
 * subclass, so a repeated size request need not run the query at all.
 */
public abstract class ModelObjectsSearchBase<T extends ModelObject> implements IterableWithSize<T> {
    private IterableWithSize<T> result;

    @NotNull
    private final IterableWithSize<T> result() {
        if (result == null) {
            result = execute();
        }
        return result;
    }

    @NotNull
    protected abstract IterableWithSize<T> execute();

    /**
     * Returning null turns off size caching for the search.
     */
    @Nullable
    protected abstract String createSizeCacheKey();

    @Override
    public final int size() {
        final String key = createSizeCacheKey();
        // The cache is consulted only while the result is not yet loaded. Once it is loaded, its
        // own size is cheaper and already exact.
        if (key != null && result == null) {
            final Cache cache = CacheHelper.getOrCreateCache("historical-queries-sizes");
            Integer size = (Integer) CacheHelper.get(cache, key);
            if (size != null) {
                return size;
            }
            // On a cache miss, the full query runs to count its results, and the count is stored
            // for later searches with the same key.
            size = result().size();
            CacheHelper.put(cache, key, size);
            return size;
        }
        return result().size();
    }

    @Override
    public final boolean isEmpty() {
        return result().isEmpty();
    }

    @Override
    public final void addAllTo(@NotNull Collection<? super T> collection) {
        result().addAllTo(collection);
    }

    @NotNull
    @Override
    public final ArrayList<T> toArrayList() {
        return result().toArrayList();
    }

    @NotNull
    @Override
    public final T[] toArray(@NotNull T[] a) {
        return result().toArray(a);
    }

    @Override
    public final Iterator<T> iterator() {
        return result().iterator();
    }
}
