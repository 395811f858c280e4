/*
 * Holds the connection settings for one remote OSLC server: a display name, the root services URL,
 * an OAuth consumer key and secret, and a list of service provider configurations. Implementing
 * both GWT IsSerializable and Java Serializable lets the same object travel over GWT RPC and over
 * standard Java serialization.
 */
package com.cydevia.alm.shared.api.model.oslc.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class FriendServerConfiguration implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String rootServicesUrl;
    private String oAuthSecret;
    private String consumerKey;

    @NotNull
    private StrictList<ServiceProviderConfiguration> serviceProvidersList = new StrictListImpl<>();

    @SuppressWarnings("unused")
    private FriendServerConfiguration() {
        // needed for GWT
    }

    /**
     * Mind the parameter order: the consumer key comes before the OAuth secret, although the
     * fields are declared the other way round.
     */
    public FriendServerConfiguration(@NotNull String name, @NotNull String rootServicesUrl, @NotNull String consumerKey, @NotNull String oAuthSecret) {
        this.name = name;
        this.rootServicesUrl = rootServicesUrl;
        this.consumerKey = consumerKey;
        this.oAuthSecret = oAuthSecret;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getRootServicesUrl() {
        return this.rootServicesUrl;
    }

    public void setRootServicesUrl(@NotNull String rootServicesUrl) {
        this.rootServicesUrl = rootServicesUrl;
    }

    @NotNull
    public String getoAuthSecret() {
        return this.oAuthSecret;
    }

    public void setoAuthSecret(@NotNull String oAuthSecret) {
        this.oAuthSecret = oAuthSecret;
    }

    @NotNull
    public String getConsumerKey() {
        return this.consumerKey;
    }

    public void setConsumerKey(@NotNull String consumerKey) {
        this.consumerKey = consumerKey;
    }

    @NotNull
    public StrictList<ServiceProviderConfiguration> getServiceProvidersList() {
        return this.serviceProvidersList;
    }
}
