/*
 * Null-tolerant string helpers used on both the GWT client and the server. Most methods treat null
 * like an empty string, and several also treat whitespace-only text as empty. Whitespace here is
 * any char up to ' ', the same test String.trim uses. The comparator factory and removeCharacter
 * take different paths on client and server.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.core.util.collection.AlphabeticalComparator;

import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtils {
	
	private static final String DOTS = "...";

	@NotNull
	public static String getNotNull(@Nullable String s) {
		return s == null ? "" : s;
	}
	
	@NotNull
	public static String getNotNullTrimmed(@Nullable String s) {
		return s == null ? "" : s.trim();
	}
	
	@Nullable
	public static String getNullOrNotEmpty(@Nullable String s) {
		// Returns the original, untrimmed string when it has any non-whitespace content.
		return isEmptyTrimmed(s) ? null : s;
	}
	
	@Nullable
	public static String getNullOrNotEmptyTrimmed(@Nullable String s) {
		return isEmptyTrimmed(s) ? null : s.trim();
	}
	
	public static boolean isEmpty(@Nullable String s) {
		return (s == null || s.isEmpty());
	}

	public static boolean isEmptyTrimmed(@Nullable String s) {
		return (isEmpty(s) || s.trim().isEmpty());
	}
	
	public static boolean startsWith(@Nullable String text, @NotNull String start) {
		if (text == null) {
			return false;
		}
		return text.startsWith(start);
	}
	
	/**
	 * Null and "" count as equal, so areEqual(null, "") is true, while a whitespace-only string
	 * equals only itself.
	 */
	public static boolean areEqual(@Nullable String s1, @Nullable String s2) {
		if (isEmpty(s1)) {
			return isEmpty(s2);
		}
		return s1.equals(s2);
	}
	
	public static boolean areEqualIgnoreCase(@Nullable String s1, @Nullable String s2) {
		if (isEmpty(s1)) {
			return isEmpty(s2);
		}
		return s1.equalsIgnoreCase(s2);
	}
	
	/**
	 * Compares after trimming, so " a " equals "a", and null equals "  ".
	 */
	public static boolean areEqualTrimmed(@Nullable String s1, @Nullable String s2) {
		if (isEmptyTrimmed(s1)) {
			return isEmptyTrimmed(s2);
		}
		if (s2 == null) {
			return false;
		}
		return s1.trim().equals(s2.trim());
	}

	/**
	 * Splits only on the space character; tabs and newlines stay inside tokens. Empty pieces from
	 * repeated spaces are dropped, so "a  b " gives [a, b], and null gives an empty list.
	 */
	public static StrictList<String> splitBySpaces(@Nullable String input) {
		if (input == null) {
			return new StrictListImpl<String>();
		}
		String[] array = input.split(" ");
		StrictList<String> ret = new StrictListImpl<String>();
		for (String text : array) {
			if (text.isEmpty()) {
				continue;
			}
			ret.add(text);
		}
		return ret;
	}

	@NotNull
	public static String toLowerCase(@Nullable String s) {
		if (s == null) {
			return "";
		}
		return s.toLowerCase();
	}

	@Nullable
	public static String toPersistableHtml(@Nullable String s) {
		if (s != null && !s.endsWith("\n")) {
			//add ending new line
			s = s + "\n";
		}
		return getNullOrNotEmptyTrimmed(s);
	}
	
	@NotNull
	public static String removeMultipleWhiteSpaces(@NotNull String s) {
		StringBuilder builder = new StringBuilder();
		boolean wasWhiteSpace = false;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c <= ' ') {
				if (!wasWhiteSpace) {
					builder.append(' ');					
				}
				wasWhiteSpace = true;
			} else {
				builder.append(c);
				wasWhiteSpace = false;
			}
		}
		return builder.toString();
	}

	@NotNull
	public static String removeCharacter(@NotNull String s, char c) {
		int length = s.length();
		char[] array = new char[length];  
        int current = 0;

        for (int i = 0 ; i < length ; i++) { 
            char cur = s.charAt(i); 
            if (cur != c) { 
                array[current++] = cur; 
            } 
        } 

        if (current == length) {
        	return s; 
        }

        // The client branch builds the result char by char with a StringBuilder, while the server
        // branch copies the used part of the buffer into a new String.
        if (GWT.isClient()) {
        	StringBuilder stringBuilder = new StringBuilder(current);
        	for (int i = 0; i < current; i++) {
        		stringBuilder.append(array[i]);
        	}
        	return stringBuilder.toString();
        } else {
        	char[] copy = new char[current];
        	System.arraycopy(array, 0, copy, 0, current);
        	return new String(copy);        	
        }

	}

	/**
	 * Returns "" when the text is all whitespace, because the loop then finds no start index.
	 */
	public static String trimStart(@NotNull String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!isWhiteSpaceAt(s, i)) {
				return s.substring(i);
			}			
		}
		return "";
	}

	public static String trimEnd(@NotNull String s) {
		for (int i = s.length() - 1; i >= 0 ; i--) {
			if (!isWhiteSpaceAt(s, i)) {
				return s.substring(0, i + 1);
			}			
		}
		return "";
	}
	
	@NotNull
	public static String trimNotNull(@Nullable String s) {
		if (isEmptyTrimmed(s)) {
			return "";
		}
		return s.trim();
	}
	
	@Nullable
	public static String trim(@Nullable String s) {
		if (s != null) {
			return s.trim();
		}
		return s;
	}

	

	/**
	 * Counts every char code at or below space, including control chars, as whitespace.
	 */
	public static boolean isWhiteSpaceAt(@NotNull String string, int index) {
		char c = string.charAt(index);
		if (c <= ' ') {
			return true;
		} else {
			return false;
		}
	}
	
	@Nullable
	public static String getShortened(@Nullable String str, int maxNumOfChars) {
		return getShortened(str, maxNumOfChars, true);
	}

	@Nullable
	public static String getShortened(@Nullable String str, int maxNumOfChars, boolean cutEnd) {
		maxNumOfChars = Math.max(DOTS.length(), maxNumOfChars);
		if (str != null && str.length() > maxNumOfChars) {
			if (cutEnd) {
				str = str.substring(0, maxNumOfChars - DOTS.length()) + DOTS;
			} else {
				str = DOTS + str.substring(str.length() - maxNumOfChars + DOTS.length());
			}
		}
		return str;
	}

	private StringUtils() {
	}

    /**
     * Case-insensitive substring test. A blank value never matches, even when the filter is blank;
     * a blank filter matches every non-blank value.
     */
    public static boolean matchesFilter(@Nullable String value, @Nullable String filter) {
        if (isEmptyTrimmed(value)) {
            return false;
        }
        if (isEmptyTrimmed(filter)) {
            return true;
        }
        return value.toLowerCase().contains(filter.toLowerCase());
    }
    
	@NotNull
	public static String join(@NotNull Iterable<String> strings, @NotNull String separator)  {
		StringBuilder result = new StringBuilder();
		boolean isFirst = true;

		for (String currentValue : strings) {
			if (!isFirst) {
				result.append(separator);
			}
			result.append(currentValue);
			isFirst = false;
		}
		return result.toString();
	}
	
	@NotNull
	public static String join(@NotNull String separator, @NotNull String... strings) {
		return join(Arrays.asList(strings), separator);
	}

	@NotNull
	public static Comparator<String> alphabeticalComparator() {
		return new GwtIncompatibleHelper<Void, Comparator<String>>() {
			@GwtIncompatible
			@Override
			@NotNull
			public Comparator<String> runWithReturn() {
				return new AlphabeticalComparator();
			}
		}.runWithReturn();
	}

}
