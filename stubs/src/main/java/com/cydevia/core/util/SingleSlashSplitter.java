// Stand-in for the host's splitter of references like "project/id": the part before the separator and the part after it, defaults where a part is missing.
package com.cydevia.core.util;

public class SingleSlashSplitter {

    private final String value1;
    private final String value2;

    /** Splits at the first '/'. */
    public SingleSlashSplitter(String value, String defaultValue1, String defaultValue2) {
        this(value, '/', defaultValue1, defaultValue2);
    }

    /**
     * Splits at the first separator: "a/b" gives a and b. Without a separator the text is the second part and the
     * first is defaultValue1; an empty part gives its default.
     */
    public SingleSlashSplitter(String value, char separator, String defaultValue1, String defaultValue2) {
        String first = null;
        String second = value;
        int i = value != null ? value.indexOf(separator) : -1;
        if (i >= 0) {
            first = value.substring(0, i);
            second = value.substring(i + 1);
        }
        value1 = first == null || first.isEmpty() ? defaultValue1 : first;
        value2 = second == null || second.isEmpty() ? defaultValue2 : second;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }
}
