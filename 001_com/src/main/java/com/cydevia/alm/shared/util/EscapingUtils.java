/*
 * Makes text safe to place inside an HTML script element by escaping closing script tags.
 */
package com.cydevia.alm.shared.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EscapingUtils {
	
	@NotNull
	public static String escapeCodeInScriptTag(@Nullable String text) {
		if (text == null || text.length() <= 0) {
			return "";
		}
		// The match is case-insensitive, and a lookahead requires whitespace, '/', '>' or the end
		// of the text after it, so "</SCRIPT>" becomes "&lt;/script>" while "</scripts" is left
		// alone.
		return text.replaceAll("(?i)</script(?=[\\s/>]|$)", "&lt;/script");
	}

}
