/*
 * Describes one remote OSLC server: its name, root services URL, OAuth consumer key and secret,
 * and the service providers configured on it.
 */
package com.cydevia.alm.oslc.configuration;

import java.net.URI;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IFriendServerConfiguration {
	@NotNull
	String getName();
	
	@NotNull
	URI getRootServicesUrl();
	
	@NotNull
	String getConsumerKey();
	
	@NotNull
	String getOAuthSecret();
	
	@NotNull
	Collection<IServiceProviderConfiguration> getServiceProvidersConfigurations();
}
