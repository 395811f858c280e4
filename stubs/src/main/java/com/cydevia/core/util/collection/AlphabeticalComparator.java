// Stand-in for the host's comparison of texts in alphabetical order, ignoring case.
package com.cydevia.core.util.collection;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AlphabeticalComparator implements Comparator<Object> {

    private final Collator collator = Collator.getInstance(Locale.ENGLISH);

    public AlphabeticalComparator() {
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(Object a, Object b) {
        return collator.compare(String.valueOf(a), String.valueOf(b));
    }
}
