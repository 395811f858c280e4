// Stand-in for the host's comparison of texts in alphabetical order, ignoring case.
package com.cydevia.core.util.collection;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

// Raw, as callers use it both as a Comparator<String> and on any objects.
public class AlphabeticalComparator implements Comparator {

    private final Collator collator = Collator.getInstance(Locale.ENGLISH);

    public AlphabeticalComparator() {
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(Object a, Object b) {
        return collator.compare(String.valueOf(a), String.valueOf(b));
    }
}
