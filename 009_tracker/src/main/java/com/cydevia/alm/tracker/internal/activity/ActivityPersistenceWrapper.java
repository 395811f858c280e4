/*
 * Wraps the Lucene index named "Activities" in the given folder and, when the server runs as a
 * cluster, guards it with a cluster-wide read-write lock. The constructor stores the cluster
 * service first, because both the lock lookup and the wrapper creation call isCluster(). Adding,
 * refreshing and removing entries hold the write lock. Searches hold the read lock and first
 * invalidate cached searchers so that they see entries written by other nodes. Outside a cluster
 * no lock exists and every call goes straight to the LuceneWrapper.
 */
package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.cluster.ClusterService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexSort;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.config.IIndexStorageConfig;
import com.cydevia.subterra.index.ext.IndexStorageConfig;
import com.cydevia.subterra.index.impl.LuceneWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the activity Lucene index and encapsulates the clustering
 * lock and lucene behavior
 */
public class ActivityPersistenceWrapper {

    /**
     * May be null; a null service makes isCluster() false, so the instance runs standalone.
     */
    private final ClusterService clusterService;
    private static final String INDEX_NAME = "Activities";
    private LuceneWrapper wrapper;
    /**
     * Stays null unless clustered; every use is guarded by isCluster(), which must agree with the
     * value seen when the lock was created.
     */
    private ReadWriteLock indexLock;
    
    public ActivityPersistenceWrapper(@NotNull File persistenceFolder, @Nullable ClusterService clusterService) {
        this.clusterService = clusterService;
        initializeCluster();
        createLuceneWrapper(persistenceFolder);
    }

    public void initializeCluster() {
        if (isCluster()) {
            //get activity stream lock
            String clusterId = clusterService.info().getCluster().getId();
            ILocation lockPath = clusterService.location().cluster(clusterId).activityStreamLock();
            indexLock = clusterService.locks().newReadWriteLock(lockPath);
        }
    }

    /**
     * Returns True if this server is configured as a Clustered Instance.
     */
    public boolean isCluster() {
        // Both conditions are needed: a missing service and a service reporting non-cluster mode
        // both count as standalone.
        if (clusterService != null && clusterService.isCluster()) {
            return true;
        } else {
            return false;
        }
    }
    
    public void createLuceneWrapper(@NotNull File peristenceFolder) {
        // Index files live directly under the given folder, with the default stop-word set.
        IIndexStorageConfig config = new IndexStorageConfig(peristenceFolder, IIndexStorageConfig.DEFAULT_STOP_WORDS);
        try {
            // The cluster flag is evaluated once here and handed to the wrapper along with the
            // single index name.
            wrapper = new LuceneWrapper(config, new String[] { INDEX_NAME }, new ActivityDocumentCreator(), isCluster());
        } catch (IOException e) {
            // Rethrown unchecked, so a failure to open the index makes construction of the wrapper
            // fail.
            throw new RuntimeException(e);
        }
    }
    
    public void addToIndex(@NotNull List<IIndexDocument> documents) throws IOException {
        try {
            if (isCluster()) {
                // Exclusive lock: no node may search or write the index while these documents are
                // added.
                indexLock.writeLock().lock();
            }
            wrapper.addToIndex(INDEX_NAME, documents);
        } finally {
            if (isCluster()) {
                indexLock.writeLock().unlock();
            }
        }
    }
    
    /**
     * Finds all documents matching the query and orders them according to sort.
     */
    @NotNull
    public ISparseList<IIndexDocument> searchIndex(@NotNull IIndexQuery query, @Nullable IIndexSort sort, int offset,
            int count)
            throws IOException {
        try {
            if (isCluster()) {
                // Shared lock: searches on several nodes may run together but never during a
                // write.
                indexLock.readLock().lock();
            }
            // Done under the read lock so that no write can slip in between refreshing the
            // searchers and running the query.
            invalidateSearchers();
            return wrapper.searchIndex(INDEX_NAME, query, sort, offset, count);
        } finally {
            if (isCluster()) {
                indexLock.readLock().unlock();
            }
        }
    }
    
    //not lock protected, must not last too long
    @NotNull
    public LuceneWrapper getWrapper() {
        // Callers using the wrapper directly bypass the cluster lock, so such work should be
        // short.
        return wrapper;
    }
    
    /**
     * Replaces the index entries of the given pairs.
     */
    public void refreshInIndex(@NotNull Collection<LuceneWrapper.RefreshPair> pairs) throws IOException {
        try {
            if (isCluster()) {
                indexLock.writeLock().lock();
            }
            // Replacing entries is a write and takes the exclusive lock like additions do.
            wrapper.refreshInIndex(INDEX_NAME, pairs);
        } finally {
            if (isCluster()) {
                indexLock.writeLock().unlock();
            }
        }
    }
    
    public void removeFromIndex(@NotNull List<IIndexTerm> result) throws IOException {
        try {
            if (isCluster()) {
                indexLock.writeLock().lock();
            }
            // Removal by term list; exclusive for the same reason as additions.
            wrapper.removeFromIndex(INDEX_NAME, result);
        } finally {
            if (isCluster()) {
                indexLock.writeLock().unlock();
            }
        }
    }
    
    public void removeFromIndex(@NotNull IIndexQuery query) throws IOException {
        try {
            if (isCluster()) {
                indexLock.writeLock().lock();
            }
            // Removal by query; every matching entry goes while the exclusive lock is held.
            wrapper.removeFromIndex(INDEX_NAME, query);
        } finally {
            if (isCluster()) {
                indexLock.writeLock().unlock();
            }
        }
    }
    
    /**
     * In a cluster, invalidates the internal searchers so they return current data the next time they are requested.
     */
    public void invalidateSearchers() {
        if (isCluster()) {
            // Standalone servers keep their cached searchers, since only this process writes the
            // index.
            wrapper.invalidateSearchers(INDEX_NAME);
        }
    }
}
