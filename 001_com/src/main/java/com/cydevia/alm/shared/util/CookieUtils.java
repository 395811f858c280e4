/*
 * Converts cookie values to and from Base64 over their UTF-8 bytes, mapping null input to null.
 */
package com.cydevia.alm.shared.util;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.Nullable;

public class CookieUtils {

	private static final String CHARSET_UTF8 = "UTF-8";

	@Nullable
	public static String encodeBase64(@Nullable String payload) {
		if (payload == null) {
			return null;
		}
		byte[] payloadBytes = null;
		try {
			payloadBytes = payload.getBytes(CHARSET_UTF8);
		}
		catch (UnsupportedEncodingException ignored) {

		}

		return Base64Utils.toBase64(payloadBytes);
	}

	@Nullable
	public static String decodeBase64(@Nullable String encodedPayload) {
		// A null return from the Base64 decoder is passed on as null before any UTF-8 decoding is
		// tried.
		byte[] payloadBytes = Base64Utils.fromBase64(encodedPayload);
		if (payloadBytes == null) {
			return null;
		}

		String payload = null;
		try {
			payload = new String(payloadBytes, CHARSET_UTF8);
		}
		catch (UnsupportedEncodingException ignored) {

		}

		// Drops exactly one trailing CRLF, so the decoded "abc\r\n" becomes "abc"; any other
		// trailing whitespace is kept.
		if (payload != null && payload.endsWith("\r\n")) {
			payload = payload.substring(0, payload.length() - 2);
		}

		return payload;
	}
}
