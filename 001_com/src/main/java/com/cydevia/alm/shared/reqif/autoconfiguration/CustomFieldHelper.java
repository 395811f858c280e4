/*
 * Turns a free-text name into a custom field id: characters listed in
 * EnumerationEditor.ID_INVALID_CHARS are dropped while spaces are always kept, then the result is
 * camel-cased on spaces; a null or empty name gives an empty id.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldHelper {
	
	@SuppressWarnings("boxing")
	@NotNull
	public static String createCustomFieldId(@Nullable String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		StringBuilder strip = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Spaces survive this filter whatever the invalid set holds, because they drive the
			// word split below.
			if ((c == ' ') || (EnumerationEditor.ID_INVALID_CHARS.indexOf(c) < 0)) {
				strip.append(c);
			}
		}
		// Single word: only the first character is lowercased and the rest kept as is, so, if none
		// of its letters are invalid, "ASIL" becomes "aSIL".
		if (strip.indexOf(" ") < 0) {
			if (strip.length() > 0) {
				strip.setCharAt(0, Character.toLowerCase(strip.charAt(0)));
			}
			return strip.toString();
		} else {
			StringBuilder ret = new StringBuilder(name.length());
			// camel-case words, delimited by spaces
			String[] words = strip.toString().split(" ");
			// Empty pieces from repeated spaces are skipped; the first kept word is fully
			// lowercased and later words are capitalized, so "Safety  Level" gives "safetyLevel".
			for (String word : words) {
				if (word.isEmpty()) {
					continue;
				}
				if (ret.length() > 0) {
					ret.append(Character.toUpperCase(word.charAt(0)));
					ret.append(word.substring(1).toLowerCase());
				} else {
					ret.append(word.toLowerCase());
				}
			}
			return ret.toString();
		}
	}
}
