// Stand-in for the host's caching fact base store: loaded fact bases are kept until their file changes.
package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.qcentre.factbase.IFactBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedFactBaseRepository implements IFactBaseRepository {

    private final IFactBaseRepository delegate;
    private final Map cache;

    public CachedFactBaseRepository(IFactBaseRepository delegate) {
        this.delegate = delegate;
        this.cache = initializeMap();
    }

    /** The map holding cached entries; subclasses may limit or order it. */
    protected Map initializeMap() {
        return new HashMap();
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    @Override
    public boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        return delegate.exists(factBaseId, buildArtifact, tag, snapshot);
    }

    @Override
    public long getLastModificationTime(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        return delegate.getLastModificationTime(factBaseId, buildArtifact, tag, snapshot);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag, boolean snapshot) throws IOException {
        List<Object> key = Arrays.asList(factBaseId, buildArtifact, tag, snapshot);
        long modified = delegate.getLastModificationTime(factBaseId, buildArtifact, tag, snapshot);
        synchronized (cache) {
            Object[] entry = (Object[]) cache.get(key);
            if (entry != null && ((Long) entry[0]).longValue() == modified) {
                return (IFactBase) entry[1];
            }
        }
        IFactBase factBase = delegate.loadFactBase(factBaseId, buildArtifact, tag, snapshot);
        if (factBase != null) {
            synchronized (cache) {
                cache.put(key, new Object[] { modified, factBase });
            }
        }
        return factBase;
    }

    @Override
    public void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException {
        delegate.storeFactBase(factBase, appendTag, makeSnapshot);
        clearCache();
    }

    @Override
    public String[] getStoredTags(String factBaseId, String buildArtifact) {
        return delegate.getStoredTags(factBaseId, buildArtifact);
    }
}
