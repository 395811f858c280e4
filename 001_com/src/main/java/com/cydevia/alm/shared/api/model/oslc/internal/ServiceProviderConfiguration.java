package com.cydevia.alm.shared.api.model.oslc.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * OSLC service provider of a friend server: the server's name, the provider's title, the URI of
 * its services and the OSLC domains it serves.
 */
public class ServiceProviderConfiguration implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private String friendServerName;
    private String title;
    private String servicesUri;
    private StrictList<String> domains;

    /**
     * No-argument constructor needed by GWT serialization; it leaves every field null.
     */
    @SuppressWarnings("unused")
    private ServiceProviderConfiguration() {
    }

    /**
     * Domains may be null. The server name and services URI must not be null, because equals and
     * hashCode dereference them.
     */
    public ServiceProviderConfiguration(@NotNull String friendServerName, @NotNull String title, @NotNull String servicesUri, @Nullable StrictList<String> domains) {
        this.friendServerName = friendServerName;
        this.title = title;
        this.servicesUri = servicesUri;
        this.domains = domains;
    }

    @NotNull
    public String getFriendServerName() {
        return friendServerName;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @NotNull
    public String getServicesUri() {
        return servicesUri;
    }

    @Nullable
    public StrictList<String> getDomains() {
        return domains;
    }

    /**
     * Two configurations are equal when the server name and services URI match; title and domains
     * are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServiceProviderConfiguration) {
            ServiceProviderConfiguration other = (ServiceProviderConfiguration) obj;
            return friendServerName.equals(other.friendServerName) && servicesUri.equals(other.servicesUri);
        }
        return false;
    }

    /**
     * Uses the same two fields as equals, so equal configurations hash alike.
     */
    @Override
    public int hashCode() {
        return 31 * friendServerName.hashCode() + servicesUri.hashCode();
    }
}
