/*
 * Keeps OAuth consumers for the Lyo provider by wrapping a delegate store that holds the real
 * data. On a cluster node it also mirrors consumers into a cluster-wide map store and guards every
 * operation with a cluster read/write lock. Single-key lookups are then answered from that map,
 * while writes go to the delegate first and are copied to the map afterwards. Outside a cluster
 * the locks and map are null and every call passes straight to the delegate. The constructor loads
 * all consumers once, so the map holds the existing ones before any lookup.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStore;
import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStoreException;
import org.eclipse.lyo.server.oauth.core.consumer.LyoOAuthConsumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterConsumerStore implements ConsumerStore {
    public static final String NAME = "ClusterConsumerStore";
    /**
     * Guice binding name that selects the backing store injected as `delegate`.
     */
    public static final String DELEGATE_NAME = "DelegateConsumerStore";

    @NotNull
    private final ConsumerStore delegate;
    /**
     * Null outside a cluster, in which case the lock helpers do nothing.
     */
    @Nullable
    private final Lock writeLock;
    @Nullable
    private final Lock readLock;
    /**
     * Null outside a cluster; each method uses this to decide between the map and the delegate.
     */
    @Nullable
    private ClusterMapStore<LyoOAuthConsumer> clusterMapStore;

    @Inject
    public ClusterConsumerStore(@NotNull ClusterService clusterService, @Named(DELEGATE_NAME) @NotNull ConsumerStore delegate) {
        this.delegate = delegate;

        // Lock and store are located under the current cluster's id, so every node of that cluster
        // works on the same lock and map.
        if (clusterService.isCluster()) {
            ILocation lockLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthConsumerLock();
            ReadWriteLock readWriteLock = clusterService.locks().newReadWriteLock(lockLocation);
            this.writeLock = readWriteLock.writeLock();
            this.readLock = readWriteLock.readLock();
            ILocation storeLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthConsumerStore();
            this.clusterMapStore = clusterService.store().createMapStore(storeLocation);
            // Initial load
            try {
                // Copies the delegate's consumers into the cluster map; a failure becomes a
                // RuntimeException, so the store is never built half-loaded.
                this.getAllConsumers();
            } catch (ConsumerStoreException e) {
                throw new RuntimeException("Unable to load consumers", e);
            }
        } else {
            this.writeLock = null;
            this.readLock = null;
            this.clusterMapStore = null;
        }

    }

    @Override
    public LyoOAuthConsumer getConsumer(OAuthMessage requestMessage) throws OAuthException, IOException, ConsumerStoreException {
        LyoOAuthConsumer result;
        lockRead();
        try {
            if (clusterMapStore != null) {
                // In cluster mode only the map is consulted, keyed by the message's consumer key;
                // the delegate is not asked.
                result = clusterMapStore.get(requestMessage.getConsumerKey());
            } else {
                result = delegate.getConsumer(requestMessage);
            }
        } finally {
            unlockRead();
        }
        return result;
    }

    @Override
    public Collection<LyoOAuthConsumer> getAllConsumers() throws ConsumerStoreException {
        Collection<LyoOAuthConsumer> result;
        lockRead();
        try {
            // Always reads from the delegate, even in cluster mode, and puts each result into the
            // map; map entries whose key the delegate no longer returns are not removed here.
            result = delegate.getAllConsumers();
            // Save in the cluster
            addToClusterMapStore(result);
        } finally {
            unlockRead();
        }
        return result;
    }

    @Override
    public LyoOAuthConsumer getConsumer(String consumerKey) throws ConsumerStoreException {
        LyoOAuthConsumer result;
        lockRead();
        try {
            if (clusterMapStore != null) {
                result = clusterMapStore.get(consumerKey);
            } else {
                result = delegate.getConsumer(consumerKey);
            }
        } finally {
            unlockRead();
        }
        return result;
    }

    @Override
    public LyoOAuthConsumer addConsumer(LyoOAuthConsumer consumer) throws ConsumerStoreException {
        LyoOAuthConsumer result;
        lockWrite();
        try {
            // The delegate is written first, so if it throws the map is left untouched; the map
            // stores the consumer passed in, not the delegate's return value.
            result = delegate.addConsumer(consumer);
            addToClusterMapStore(consumer);
        } finally {
            unlockWrite();
        }
        return result;
    }

    @Override
    public LyoOAuthConsumer removeConsumer(String consumerKey) throws ConsumerStoreException {
        LyoOAuthConsumer result;
        lockWrite();
        try {
            // The map entry is removed only after the delegate removal returns without throwing.
            result = delegate.removeConsumer(consumerKey);
            removeFromClusterMapStore(consumerKey);
        } finally {
            unlockWrite();
        }
        return result;
    }

    @Override
    public LyoOAuthConsumer updateConsumer(LyoOAuthConsumer consumer) throws ConsumerStoreException {
        LyoOAuthConsumer result;
        lockWrite();
        try {
            // The map entry is overwritten with the passed consumer under the same key once the
            // delegate update succeeds.
            result = delegate.updateConsumer(consumer);
            addToClusterMapStore(consumer);
        } finally {
            unlockWrite();
        }
        return result;
    }

    public void closeConsumerStore() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each lock helper is a no-op when its lock is null, and every public method pairs lock and
     * unlock in a finally block.
     */
    private void unlockWrite() {
        if (writeLock != null) {
            writeLock.unlock();
        }
    }

    private void lockWrite() {
        if (writeLock != null) {
            writeLock.lock();
        }
    }


    private void unlockRead() {
        if (readLock != null) {
            readLock.unlock();
        }
    }

    private void lockRead() {
        if (readLock != null) {
            readLock.lock();
        }
    }

    /**
     * Puts are keyed by `getKey()`, so a consumer with an existing key replaces the stored one.
     */
    private void addToClusterMapStore(@NotNull Collection<LyoOAuthConsumer> consumers) {
        if (clusterMapStore != null) {
            for (LyoOAuthConsumer consumer: consumers) {
                this.clusterMapStore.put(consumer.getKey(), consumer);
            }
        }
    }

    private void addToClusterMapStore(@NotNull LyoOAuthConsumer consumer) {
        if (clusterMapStore != null) {
            this.clusterMapStore.put(consumer.getKey(),consumer);
        }
    }

    private void removeFromClusterMapStore(@NotNull String consumerKey) {
        if (clusterMapStore != null) {
            this.clusterMapStore.remove(consumerKey);
        }
    }
}
