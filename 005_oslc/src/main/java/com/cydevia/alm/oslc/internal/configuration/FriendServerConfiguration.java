/*
 * Holds one friend server's settings: a display name, a root-services URL, an OAuth consumer key
 * and secret, and its service-provider entries. XStream stores it as a server element, writes the
 * URL as text and encrypts the secret on write, decrypting it again on read.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@XStreamAlias("server")
public class FriendServerConfiguration implements IFriendServerConfiguration {
    private String name;
    @XStreamConverter(BasicOslcConfigurationDataHandler.URIConverter.class)
    private URI rootServicesUrl;
    private String consumerKey;
    /**
     * The value passes through the encrypting converter, so the stored XML never holds the secret
     * as plain text.
     */
    @XStreamConverter(OslcConfigurationDataHandler.OAuthSecretConverter.class)
    private String oAuthSecret;
    @XStreamAlias("ServiceProviders")
    private Collection<IServiceProviderConfiguration> serviceProvidersConfigurations;

    //Just to fulfill XStream prerequisites
    @SuppressWarnings("unused")
    private FriendServerConfiguration() {
    }

    /**
     * Service-provider entries start as an empty, mutable list.
     */
    public FriendServerConfiguration(@NotNull String name, @NotNull URI rootServicesUrl, @NotNull String consumerKey, @NotNull String oAuthSecret) {
        this.name = name;
        this.rootServicesUrl = rootServicesUrl;
        this.consumerKey = consumerKey;
        this.oAuthSecret = oAuthSecret;
        this.serviceProvidersConfigurations = new ArrayList<>();
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull URI getRootServicesUrl() {
        return rootServicesUrl;
    }

    @Override
    public @NotNull String getConsumerKey() {
        return consumerKey;
    }

    @Override
    public @NotNull String getOAuthSecret() {
        return oAuthSecret;
    }

    @Override
    public @NotNull Collection<IServiceProviderConfiguration> getServiceProvidersConfigurations() {
        // Returns the stored collection itself, so callers that change it change this
        // configuration.
        return serviceProvidersConfigurations;
    }
}
