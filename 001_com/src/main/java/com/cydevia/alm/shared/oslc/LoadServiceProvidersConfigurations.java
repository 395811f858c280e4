/*
 * Server-side loader for the service provider configurations of one project. initialize reads them
 * through the transaction's OSLC access and converts each into the shared
 * ServiceProviderConfiguration model, which the getter returns. The list stays empty until
 * initialize runs, and repeated calls append the same providers again.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.configuration.IOslcServiceProvidersConfiguration;
import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class LoadServiceProvidersConfigurations implements CanBeInitializedOnServer {

	@NotNull
	private StrictList<ServiceProviderConfiguration> serviceProvidersConfigurations = new StrictListImpl<ServiceProviderConfiguration>();
	
	/**
	 * Project whose providers are loaded; it stays null when the no-argument constructor is used.
	 */
	private String projectId;
	
	@SuppressWarnings("unused")
    private LoadServiceProvidersConfigurations() {
		//NOOP
	}
	
	public LoadServiceProvidersConfigurations(@NotNull String projectId) {
		this.projectId = projectId;
	}

	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {

		IOslcServiceProvidersConfiguration configuration = transaction.oslc().loadServiceProvidersConfiguration(projectId);
		
		for (IServiceProviderConfiguration sp : configuration.getServiceProvidersConfigurations()) {
			// Null domains stay null and present ones are copied into a StrictList, so a missing
			// domain list and an empty one stay distinct.
			StrictList<String> domains = null;
			if (sp.getDomains() != null) {
				domains = new StrictListImpl<String>();
				for (String domain : ObjectUtils.notNull(sp.getDomains())) {
						domains.add(domain);
				}
			}
			// Here the friend server name comes from each provider entry, not from an enclosing
			// friend server.
			serviceProvidersConfigurations.add(new ServiceProviderConfiguration(sp.getFriendServerName(), sp.getTitle(), sp.getServicesUri().toString(), domains));
		}
		
	}

	@NotNull
	public StrictList<ServiceProviderConfiguration> getServiceProvidersConfigurations() {
		return serviceProvidersConfigurations;
	}
}
