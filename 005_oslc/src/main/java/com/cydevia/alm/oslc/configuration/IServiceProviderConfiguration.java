/*
 * One service provider on a named friend server: its title, its services URI and a domain list
 * that may be null.
 */
package com.cydevia.alm.oslc.configuration;

import java.net.URI;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IServiceProviderConfiguration {
	@NotNull
	String getFriendServerName();

	@NotNull
	String getTitle();
	
	@NotNull
	URI getServicesUri();
	
	@Nullable
	Collection<String> getDomains();
}
