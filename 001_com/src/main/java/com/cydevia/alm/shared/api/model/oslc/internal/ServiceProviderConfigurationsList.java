/*
 * Loads OSLC service provider catalogs from a remote server and flattens them into a client-side
 * list of ServiceProviderConfiguration objects. On the server, initialize fetches each catalog URL
 * through the transaction's OSLC service as a ServiceProviderCatalog. convertToClientType then
 * turns each catalog into one configuration per provider, tagged with the friend server name. The
 * combined list lands in the inherited resource field, which getConfigurations returns. If the
 * server asks for OAuth authorization, the inherited redirect URL is recorded instead.
 */
package com.cydevia.alm.shared.api.model.oslc.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.oslc.internal.OslcService;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.oslc.AbstractOAuthResource;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;
import java.net.URI;

import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.eclipse.lyo.oslc4j.core.model.ServiceProviderCatalog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceProviderConfigurationsList extends AbstractOAuthResource<StrictList<ServiceProviderConfiguration>> implements IsSerializable, Serializable {
    
	private static final long serialVersionUID = 1L;
       
    @NotNull
    private String friendServerName;

    @NotNull
    private StrictList<String> catalogUrls;

    @SuppressWarnings("unused")
    private ServiceProviderConfigurationsList() {
        // Both fields get empty values so that they are non-null even before GWT deserialization
        // fills them.
        friendServerName = "";
        catalogUrls = new StrictListImpl<>();
        // needed for GWT
    }

    public ServiceProviderConfigurationsList(@NotNull String friendServerName, @NotNull String rootServiceUrl, @NotNull StrictList<String> catalogUrls) {
        super(rootServiceUrl);
        this.friendServerName = friendServerName;
        this.catalogUrls = catalogUrls;
    }
    
    @Nullable
    public StrictList<ServiceProviderConfiguration> getConfigurations() {
        // Null until initialize has run. After an OAuth redirect it may hold only the catalogs
        // that were read before the redirect.
        return resource;
    }

    @GwtIncompatible
    @Override
    @NotNull
    @SuppressWarnings("rawtypes")
    protected Class getServerSideType() {
        return ServiceProviderCatalog.class;
    }

    @GwtIncompatible
    @Override
    @Nullable
    protected StrictList<ServiceProviderConfiguration> convertToClientType(@Nullable AbstractResource resource) {
        // Each provider in the catalog yields one configuration. It carries the catalog's domains,
        // rebuilt for that provider as ASCII URI strings, or null domains when the catalog reports
        // none.
        StrictList<ServiceProviderConfiguration> configurations = new StrictListImpl<>();
        ServiceProviderCatalog catalog = (ServiceProviderCatalog) resource;
        if (catalog == null) {
            // A missing catalog is a hard failure rather than an empty result, and initialize does
            // not catch it, so it reaches the caller.
            throw new RuntimeException("Unable to resolve Service Provider Catalog.");
        }
        for (ServiceProvider serviceProvider : ObjectUtils.notNull(catalog).getServiceProviders()) {
            StrictList<String> domains = null;
            if (catalog.getDomains() != null) {
                domains = new StrictListImpl<>();
                for (URI domain : ObjectUtils.notNull(catalog.getDomains())) {
                    domains.add(domain.toASCIIString());
                }
            }
            configurations.add(new ServiceProviderConfiguration(friendServerName, serviceProvider.getTitle(), serviceProvider.getAbout().toString(), domains));
        }
        return configurations;
    }

    @GwtIncompatible
    @SuppressWarnings("All")
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        try {
            // Reset to an empty list before fetching, so every call starts over and each catalog
            // URL's configurations are appended in URL order.
            resource = new StrictListImpl<>();
            for (String resourceUri : catalogUrls) {
                AbstractResource oslcResource = transaction.oslc().getResource(resourceUri, getServerSideType());
                StrictList<ServiceProviderConfiguration> configurations = convertToClientType(oslcResource);
                if (configurations != null) {
                    resource.addAll(configurations);
                }
            }
        } catch (OAuthRedirectException oauthE) {
            // indicates we need authorization
            oAuthAuthorizeUrl = oauthE.getRedirectURL();
        } catch (OslcService.FriendServerNotDefinedException e) {
            handleFriendServerConfigurationMissing();
        }
    }

}
