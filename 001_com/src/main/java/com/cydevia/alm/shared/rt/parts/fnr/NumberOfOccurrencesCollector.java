/*
 * Counts reported matches and ignores range and editability; the count only grows, so each search
 * needs a fresh collector.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public class NumberOfOccurrencesCollector implements TextOccurrencesCollector {

    private int numberOfOccurrences = 0;

    @Override
    public void addTextOccurrence(@NotNull HtmlRange range, boolean editable) {
        numberOfOccurrences++;
    }

    public int getNumberOfOccurrences() {
        return numberOfOccurrences;
    }
}
