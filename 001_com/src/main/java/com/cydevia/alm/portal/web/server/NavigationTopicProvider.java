/*
 * Holds navigation extenders keyed by their id, in the order they were first added. setExtenders
 * fills the map from wrappers; getExtenders and getExtender read it.
 */
package com.cydevia.alm.portal.web.server;

import com.cydevia.alm.ui.server.navigation.NavigationExtender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of topics provider.
 * 
 */
public class NavigationTopicProvider implements INavigationTopicProvider {
	
	/**
	 * Insertion order fixes the order of getExtenders; putting an existing id again replaces its
	 * value but keeps its position.
	 */
	@NotNull
	private final Map<String, NavigationExtender> extenders = new LinkedHashMap<String, NavigationExtender>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public List<NavigationExtender> getExtenders() {
		// Returns a copy, so changes to the list do not reach the map.
		return new ArrayList<NavigationExtender>(this.extenders.values());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Nullable
	public NavigationExtender getExtender(@NotNull String id) {
		return this.extenders.get(id);
	}
	
	/**
	 * Sets topics to stores.
	 * 
	 * @param extenders topics.
	 */
	public void setExtenders(List<NavigationExtenderWrapper> extenders) {
		// Adds to existing entries without clearing them; wrappers with no extender are skipped,
		// and for a duplicate id the later extender wins.
		for (NavigationExtenderWrapper wrapper : extenders) {
			if (wrapper.getExtender() != null) {
				this.extenders.put(wrapper.getExtender().getId(), wrapper.getExtender());
			}
		}
	}

}
