package com.cydevia.alm.portal.web.server;

import com.cydevia.alm.ui.server.navigation.NavigationExtender;

/**
 * Holder so the extender can be set as a property; a wrapper with no extender set is skipped by
 * NavigationTopicProvider.
 */
public class NavigationExtenderWrapper {
	
	private NavigationExtender extender;

	/**
	 * @return the extender
	 */
	public NavigationExtender getExtender() {
		return extender;
	}

	/**
	 * @param extender the extender to set
	 */
	public void setExtender(NavigationExtender extender) {
		this.extender = extender;
	}
	
}
