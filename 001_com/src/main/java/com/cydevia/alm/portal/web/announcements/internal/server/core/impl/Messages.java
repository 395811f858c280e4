/*
 * Looks up localized strings in a bundle loaded once when the class initializes; a key missing
 * from the bundle comes back wrapped in exclamation marks, so foo gives !foo!.
 */
package com.cydevia.alm.portal.web.announcements.internal.server.core.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Localized messages
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.cydevia.alm.portal.web.announcements.internal.server.core.impl.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
