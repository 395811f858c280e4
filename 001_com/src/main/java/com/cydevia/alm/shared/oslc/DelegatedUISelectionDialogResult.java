/*
 * Holds, behind getters only, what the delegated selection dialog returns: the OSLC domain of the
 * chosen dialog, the parsed response data and the service provider configuration it came from.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;

import org.jetbrains.annotations.NotNull;

public class DelegatedUISelectionDialogResult {

	@NotNull
	private String oslcDomain;
	@NotNull
	private OslcResultData oslcResultData;
	@NotNull
	private ServiceProviderConfiguration serviceProviderConfiguration;
	
	/**
	 * Built by DelegatedUISelectionDialog.handleMessage from its stored OSLC dialog and
	 * configuration.
	 */
	public DelegatedUISelectionDialogResult(@NotNull String oslcDomain, @NotNull OslcResultData oslcResultData, @NotNull ServiceProviderConfiguration serviceProviderConfiguration) {
		this.oslcDomain = oslcDomain;
		this.oslcResultData = oslcResultData;
		this.serviceProviderConfiguration = serviceProviderConfiguration;
	}

	@NotNull
	public String getOslcDomain() {
		return oslcDomain;
	}

	@NotNull
	public OslcResultData getOslcResultData() {
		return oslcResultData;
	}

	@NotNull
	public ServiceProviderConfiguration getServiceProviderConfiguration() {
		return serviceProviderConfiguration;
	}
}
