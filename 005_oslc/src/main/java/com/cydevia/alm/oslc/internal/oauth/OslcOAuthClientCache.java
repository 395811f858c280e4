/*
 * Keeps one OAuth client for each pair of user and friend server id in a HashMap. This lets the
 * client that started authorization be found again when the provider's callback arrives. Keys
 * compare by both strings, and adding a client replaces any existing one for the same pair.
 * clear(userId) drops every entry for one user. add, remove and clear(userId) lock on the map
 * itself.
 */
package com.cydevia.alm.oslc.internal.oauth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcOAuthClientCache {

    @NotNull
    private Map<OslcOAuthClientCacheKey, IOslcOAuthClient> friendIdToClient = new HashMap<OslcOAuthClientCacheKey, IOslcOAuthClient>();

    private class OslcOAuthClientCacheKey {
        @NotNull
        final String user;

        @NotNull
        final String friendId;

        /**
         * Both values must be non-null, because hashCode and equals call methods on them.
         */
        public OslcOAuthClientCacheKey(@NotNull String user, @NotNull String friendId) {
            this.user = user;
            this.friendId = friendId;
        }

        /**
         * Combines both fields with the usual multiplier of 31, so that equal keys always produce
         * equal hashes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + friendId.hashCode();
            result = prime * result + user.hashCode();
            return result;
        }

        /**
         * The getClass comparison means only keys of this exact class can be equal, and then only
         * when both user and friendId match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OslcOAuthClientCacheKey other = (OslcOAuthClientCacheKey) obj;
            if (!friendId.equals(other.friendId))
                return false;
            if (!user.equals(other.user))
                return false;
            return true;
        }
    }

    /**
     * put replaces any client already stored for the same user and friendId.
     */
    public void addOslcClientMapping(@NotNull String user, @NotNull String friendId, @NotNull IOslcOAuthClient client) {
        synchronized (friendIdToClient) {
            friendIdToClient.put(new OslcOAuthClientCacheKey(user, friendId), client);
        }
    }

    /**
     * Removing a pair that is not present has no effect.
     */
    public void removeOslcClientMapping(@NotNull String user, @NotNull String friendId) {
        synchronized (friendIdToClient) {
            friendIdToClient.remove(new OslcOAuthClientCacheKey(user, friendId));
        }
    }

    /**
     * Returns null when no client is stored for the pair.
     */
    public @Nullable IOslcOAuthClient getOslcClient(@NotNull String user, @NotNull String friendId) {
        return friendIdToClient.get(new OslcOAuthClientCacheKey(user, friendId));
    }

    public void clear() {
        friendIdToClient.clear();
    }

    /**
     * clear cache for given user id
     * 
     * @param userId
     *            user id for which cached information should be removed
     */
    public void clear(@NotNull String userId) {
        // Removes entries through the iterator, which is how a HashMap allows deletion while its
        // keys are being walked without ConcurrentModificationException.
        synchronized (friendIdToClient) {
            for (Iterator<OslcOAuthClientCacheKey> i = friendIdToClient.keySet().iterator(); i.hasNext();) {
                OslcOAuthClientCacheKey key = i.next();
                if (key.user.equals(userId)) {
                    i.remove();
                }
            }
        }
    }

}
