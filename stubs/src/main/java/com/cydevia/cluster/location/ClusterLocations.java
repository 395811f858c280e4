// Stand-in for the host's names of cluster-wide resources (locks and stores), as locations below "cluster/<id>".
package com.cydevia.cluster.location;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public class ClusterLocations {

    public ClusterResources cluster(String clusterId) {
        return new ClusterResources(Location.getLocation("cluster").append(clusterId));
    }

    /** The resources of one cluster. */
    public static class ClusterResources {

        private final ILocation root;

        ClusterResources(ILocation root) {
            this.root = root;
        }

        private ILocation oauth(String name) {
            return root.append("oauth").append(name);
        }

        public ILocation oauthConsumerLock() {
            return oauth("consumer.lock");
        }

        public ILocation oauthConsumerStore() {
            return oauth("consumer.store");
        }

        public ILocation oauthRequestTokensLock() {
            return oauth("requestTokens.lock");
        }

        public ILocation oauthRequestTokensStore() {
            return oauth("requestTokens.store");
        }

        public ILocation oauthAccessTokensLock() {
            return oauth("accessTokens.lock");
        }

        public ILocation oauthAccessTokensStore() {
            return oauth("accessTokens.store");
        }

        public ILocation oauthTokenSecretsLock() {
            return oauth("tokenSecrets.lock");
        }

        public ILocation oauthTokenSecretsStore() {
            return oauth("tokenSecrets.store");
        }

        public ILocation oauthRequestTokenToCredentialsLock() {
            return oauth("requestTokenToCredentials.lock");
        }

        public ILocation oauthRequestTokenToCredentialsStore() {
            return oauth("requestTokenToCredentials.store");
        }

        public ILocation oauthAccessTokenToCredentialsLock() {
            return oauth("accessTokenToCredentials.lock");
        }

        public ILocation oauthAccessTokenToCredentialsStore() {
            return oauth("accessTokenToCredentials.store");
        }
    

        /** The lock of the cluster's builds. */
        public ILocation buildsLock() {
            return root.append("builds.lock");
        }

        /** The store of the test run id counters. */
        public ILocation testRunsCounter() {
            return root.append("testRuns.counter");
        }

        /** The lock of the test run id counters. */
        public ILocation testRunsCounterLock() {
            return root.append("testRuns.counter.lock");
        }

        /** The lock of the activity stream's index. */
        public ILocation activityStreamLock() {
            return root.append("activityStream.lock");
        }

        /** The store of the builds whose activities were already written. */
        public ILocation buildsActivities() {
            return root.append("builds.activities");
        }

        /** The store of the job states already handled. */
        public ILocation jobStateListener() {
            return root.append("jobState.listener");
        }

        /** The store of the diagrams' edit locks. */
        public ILocation diagramLock() {
            return root.append("diagram.lock");
        }

        /** The store of when the diagrams' editors last reported in. */
        public ILocation diagramPing() {
            return root.append("diagram.ping");
        }
    }
}
