package com.cydevia.alm.ui.shared;

/**
 * Provides URL in encoded form as String.
 */
public interface HasEncodedUrl {

	/**
	 * Implementations return the URL already encoded, ready to be appended.
	 */
	String toEncodedURL();
}
