/*
 * Installs the injected consumer store, application and token strategy into the given
 * OAuthConfiguration at construction time, so creating this object is what sets up the OAuth
 * provider.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.apache.log4j.Logger;
import org.eclipse.lyo.server.oauth.core.OAuthConfiguration;
import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStore;
import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStoreException;
import org.eclipse.lyo.server.oauth.core.token.TokenStrategy;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("rawUseOfParameterizedType")
public class OAuthInitializer {
    @NotNull
    private static final Logger log = Logger.getLogger(OAuthInitializer.class);

    @Inject
    public OAuthInitializer(@NotNull CydeviaOAuthApplication cydeviaApplication, @NotNull OAuthConfiguration oAuthConfiguration,
            @Named("ClusterConsumerStore") @NotNull ConsumerStore consumerStore, @NotNull TokenStrategy tokenStrategy) {
        // If a setter throws ConsumerStoreException, the remaining setters are skipped and the
        // error is only logged, so construction still succeeds with a partly set configuration.
        try {
            oAuthConfiguration.setConsumerStore(consumerStore);
            oAuthConfiguration.setApplication(cydeviaApplication);
            oAuthConfiguration.setTokenStrategy(tokenStrategy);
        } catch (ConsumerStoreException e) {
            log.error("Failed to initialize OAuth.", e);
        }
    }
}
