// Stand-in for the host's string helpers.
package com.cydevia.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    /** The stream's content as UTF-8 text; the stream is closed when close is true. */
    public static String readToString(InputStream in, boolean close) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            if (close) {
                in.close();
            }
        }
    }

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static String getEmptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static String getEmptyIfNullTrimmed(String s) {
        return s == null ? "" : s.trim();
    }

    public static String getNullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** The trimmed text, null where that is empty. */
    public static String getNullIfEmptyTrimmed(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** Whether the text holds any of the characters. */
    public static boolean containsInvalidChars(String s, String invalidChars) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (invalidChars.indexOf(s.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the texts are equal when all white space is left out. */
    public static boolean equalsButTheWhiteSpaces(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.replaceAll("\\s+", "").equals(b.replaceAll("\\s+", ""));
    }

    /** The text cut to at most maxLength characters, with "..." at the end where cut and dots is set. */
    public static String getShortened(String s, int maxLength, boolean dots) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return dots ? s.substring(0, Math.max(0, maxLength - 3)) + "..." : s.substring(0, maxLength);
    }

    /** Whether the text is null or only white space. */
    public static boolean isWhitespace(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The items as text, separated by the separator. */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String removePrefix(String s, String prefix) {
        return s != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    public static String removeSuffix(String s, String suffix) {
        return s != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /** The parts between the separators, trimmed, leaving out empty ones. */
    public static String[] splitNoEmptyTrimmed(String s, String separator) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return new String[0];
        }
        for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result.toArray(new String[0]);
    }

    /** Whether the text holds a character outside ASCII (null holds none). */
    public static boolean containsForeignChars(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }
}
