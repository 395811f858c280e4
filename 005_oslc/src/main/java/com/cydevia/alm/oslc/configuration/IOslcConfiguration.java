/*
 * Top-level OSLC settings stored under CONFIGURATION_ID. They hold the set of friend servers, plus
 * three lookups that pick one server by name, by URL or by resource URL.
 */
package com.cydevia.alm.oslc.configuration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcConfiguration {

	public static final String CONFIGURATION_ID = "com.cydevia.alm.oslc.configuration";
		
	@NotNull
	Collection<IFriendServerConfiguration> getFriendServersConfigurations();

	/**
	 * Each lookup is nullable, so callers must handle the case where no configured server matches.
	 */
	@Nullable
	IFriendServerConfiguration getFriendServerConfigurationByName(@NotNull String oslcItemLabel);
	
	@Nullable
	IFriendServerConfiguration getFriendServerConfigurationByUrl(@NotNull String oslcItemURI);

	@Nullable
	IFriendServerConfiguration getFriendServerConfigurationByResourceUrl(@NotNull String resourceUrl);
		
}
