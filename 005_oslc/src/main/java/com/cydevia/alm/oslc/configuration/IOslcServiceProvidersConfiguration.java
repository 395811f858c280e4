/*
 * Service provider settings stored under CONFIGURATION_ID; IOslcService loads and saves one of
 * these for each project id.
 */
package com.cydevia.alm.oslc.configuration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IOslcServiceProvidersConfiguration {

	public static final String CONFIGURATION_ID = "com.cydevia.alm.oslc.configuration.serviceproviders";
	
	@NotNull
	Collection<IServiceProviderConfiguration> getServiceProvidersConfigurations();
}
