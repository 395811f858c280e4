/*
 * Server-side loader that reads the OSLC configuration through a read-only transaction. It turns
 * each friend server, together with its service providers, into the shared
 * FriendServerConfiguration model. initialize fills the list that getFriendServerConfigurations
 * returns, and the list is empty until initialize has run.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.oslc.internal.FriendServerConfiguration;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class LoadFriendsServersConfiguration implements CanBeInitializedOnServer {

	/**
	 * initialize only appends to this list, so calling it twice lists every server twice.
	 */
	@NotNull
	private StrictList<FriendServerConfiguration> friendServerConfigurations = new StrictListImpl<FriendServerConfiguration>();
			
	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		IOslcConfiguration configuration = transaction.oslc().loadConfiguration();
		
		for (IFriendServerConfiguration friendServerConfig : configuration.getFriendServersConfigurations()) {
			// Name, root services URL as a string and consumer key are copied; no secret is read
			// from the server configuration.
			FriendServerConfiguration friendServerConfiguration = new FriendServerConfiguration(friendServerConfig.getName(), friendServerConfig.getRootServicesUrl().toString(),
					friendServerConfig.getConsumerKey(), "not need secret on client side");
			
			for (IServiceProviderConfiguration sp : friendServerConfig.getServiceProvidersConfigurations()) {
				// Domains are copied into a StrictList only when present; null stays null, so a
				// missing domain list and an empty one stay distinct.
				StrictList<String> domains = null;
				if (sp.getDomains() != null) {
					domains = new StrictListImpl<String>();
					for (String domain : ObjectUtils.notNull(sp.getDomains())) {
						domains.add(domain);
					}
				}
				// Each provider is tagged with the name of the friend server it belongs to.
				friendServerConfiguration.getServiceProvidersList().add(new ServiceProviderConfiguration(friendServerConfig.getName(), sp.getTitle(), sp.getServicesUri().toString(), domains));
			}
			
			friendServerConfigurations.add(friendServerConfiguration);
		}

	}

	@NotNull
	public StrictList<FriendServerConfiguration> getFriendServerConfigurations() {
		return friendServerConfigurations;
	}
}
