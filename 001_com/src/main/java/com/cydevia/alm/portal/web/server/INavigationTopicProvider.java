package com.cydevia.alm.portal.web.server;

import com.cydevia.alm.ui.server.navigation.NavigationExtender;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores list of topics to navigation.
 * 
 */
public interface INavigationTopicProvider {
	
	/**
	 * Returns root topics to build navigation.
	 */
	@NotNull
	public List<NavigationExtender> getExtenders();
	
	/**
	 * Returns extender instance which have specified id.
	 * 
	 * @param id id of extender.
	 * @return extender instance or null if extender with such id not exists.
	 */
	@Nullable
	public NavigationExtender getExtender(@NotNull String id);

}
