package com.cydevia.alm.ui.shared.impl;

/**
 * Encodes and decodes single URL components, keeping the encoding in one place.
 */
public abstract interface URLPartEncoder {

	/**
	 * Encodes URL part (name or value).
	 *
	 * If non-ASCII characters are used, they are escaped into UTF-8 chars.
	 *
	 * Space is encoded as %20 (not + symbol).
	 *
	 * Platform dependent.
	 */
	public abstract String encodeURLPart(String str);

	/**
	 * Decodes URL part (name or value).
	 *
	 * Platform dependent.
	 */
	public abstract String decodeURLPart(String str);
}
