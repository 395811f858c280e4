/*
 * Keeps two maps from OAuth token strings to OAuthCredentials, one for request tokens and one for
 * access tokens, and guards each map with its own lock. The constructor picks the backing once. On
 * a cluster, the cluster service creates the maps and read-write locks at locations built from the
 * cluster id, so nodes with the same id address the same stores. Otherwise it uses local LRUCache
 * maps and ReentrantReadWriteLocks. Every public method takes the matching lock around a single
 * map call and releases it in a finally block.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.oauth.OAuthCredentials;
import com.cydevia.cluster.ClusterService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.lyo.server.oauth.core.token.LRUCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterTokensStore implements IClusterTokensStore {
  /**
   * Capacity passed to the local LRUCache for request tokens; it is not used in cluster mode.
   */
  private static final int REQUEST_TOKEN_MAX_ENTIRES = 500;
  private static final int ACCESS_TOKEN_MAX_ENTRIES = 5000;

  @SuppressWarnings("NotNullFieldNotInitialized")
  @NotNull private final Map<String, OAuthCredentials> requestTokenToCredentials;
  @SuppressWarnings("NotNullFieldNotInitialized")
  @NotNull private final Map<String, OAuthCredentials> accessTokenToCredentials;
  @SuppressWarnings("NotNullFieldNotInitialized")
  @NotNull private final Lock requestTokenToCredentialsWriteLock;
  @SuppressWarnings("NotNullFieldNotInitialized")
  @NotNull private final Lock accessTokenToCredentialsWriteLock;
  @SuppressWarnings("NotNullFieldNotInitialized")
  @NotNull private final Lock accessTokenToCredentialsReadLock;

  @Inject
  public ClusterTokensStore(@NotNull ClusterService clusterService) {
    ReadWriteLock oauthRequestTokenToCredentialsReadWriteLock = null;
    ReadWriteLock oauthAccessTokenToCredentialsReadWriteLock = null;

    // Both maps and both read-write locks must be assigned in each branch, because the final
    // fields and the lock extraction below depend on them.
    if (clusterService.isCluster()) {
      ILocation requestTokenToCredentialsStoreLocation = clusterService.location()
          .cluster(clusterService.info().getCluster().getId())
          .oauthRequestTokenToCredentialsStore();
      this.requestTokenToCredentials = clusterService.store().createMapStore(requestTokenToCredentialsStoreLocation);

      ILocation accessTokenToCredentialsStoreLocation = clusterService.location()
          .cluster(clusterService.info().getCluster().getId())
          .oauthAccessTokenToCredentialsStore();
      this.accessTokenToCredentials = clusterService.store().createMapStore(accessTokenToCredentialsStoreLocation);

      ILocation oauthRequestTokenToCredentialsLockLocation = clusterService.location()
          .cluster(clusterService.info().getCluster().getId())
          .oauthRequestTokenToCredentialsLock();
      oauthRequestTokenToCredentialsReadWriteLock = clusterService.locks().newReadWriteLock(oauthRequestTokenToCredentialsLockLocation);
      ILocation oauthAccessTokenToCredentialsLockLocation = clusterService.location()
          .cluster(clusterService.info().getCluster().getId())
          .oauthAccessTokenToCredentialsLock();
      oauthAccessTokenToCredentialsReadWriteLock = clusterService.locks().newReadWriteLock(oauthAccessTokenToCredentialsLockLocation);

    } else {
      this.requestTokenToCredentials = new LRUCache<>(REQUEST_TOKEN_MAX_ENTIRES);
      this.accessTokenToCredentials = new LRUCache<>(ACCESS_TOKEN_MAX_ENTRIES);
      oauthRequestTokenToCredentialsReadWriteLock = new ReentrantReadWriteLock();
      oauthAccessTokenToCredentialsReadWriteLock = new ReentrantReadWriteLock();
    }

    // The locks are taken from the read-write locks only after the branch, so the same code serves
    // both the cluster and the local case.
    this.requestTokenToCredentialsWriteLock = oauthRequestTokenToCredentialsReadWriteLock.writeLock();
    this.accessTokenToCredentialsWriteLock = oauthAccessTokenToCredentialsReadWriteLock.writeLock();
    this.accessTokenToCredentialsReadLock = oauthAccessTokenToCredentialsReadWriteLock.readLock();
  }

  @Override
  public void addAccessTokenToCredentials(@NotNull String accessToken, @NotNull OAuthCredentials credentials) {
    this.accessTokenToCredentialsWriteLock.lock();
    try {
      this.accessTokenToCredentials.put(accessToken, credentials);
    } finally {
      this.accessTokenToCredentialsWriteLock.unlock();
    }
  }

  @Override
  @Nullable
  public OAuthCredentials getAccessTokenToCredentials(@NotNull String oauthToken) {
    this.accessTokenToCredentialsReadLock.lock();
    try {
      return this.accessTokenToCredentials.get(oauthToken);
    } finally {
      this.accessTokenToCredentialsReadLock.unlock();
    }
  }

  @Override
  public void addRequestTokenToCredentials(@NotNull String requestToken, @NotNull OAuthCredentials credentials) {
    this.requestTokenToCredentialsWriteLock.lock();
    try {
      this.requestTokenToCredentials.put(requestToken, credentials);
    } finally {
      this.requestTokenToCredentialsWriteLock.unlock();
    }
  }

  @Override
  @Nullable
  public OAuthCredentials removeRequestTokenToCredentials(@NotNull String requestToken) {
    this.requestTokenToCredentialsWriteLock.lock();
    try {
      // Removing under the write lock makes lookup and deletion one step, so two callers with the
      // same request token can't both get its credentials; the second one gets null.
      return this.requestTokenToCredentials.remove(requestToken);
    } finally {
      this.requestTokenToCredentialsWriteLock.unlock();
    }
  }

}
