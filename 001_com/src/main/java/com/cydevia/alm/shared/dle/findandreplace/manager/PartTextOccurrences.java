/*
 * Holds the find results for one document part, identified by element id, in one of two forms. A
 * placeholder carries only a count, set through setNumberOfOccurrences. The loaded form carries a
 * list of text ranges, set through setTextRanges. Either setter marks the part initialized.
 * partIndex and indexOffset are stored for callers and are not read here.
 * findRangeIndexFromSelection maps the selection to a range index, resolving each stored range
 * reference through a RangeContext.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.html.selection.CompareResult;
import com.cydevia.alm.shared.html.selection.HtmlRange;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartTextOccurrences {

    /**
     * Public and final, so the part's identity never changes after construction.
     */
    @NotNull
    public final String elementId;

    /**
     * Stays empty until setTextRanges is called, so getTextRange on a fresh or placeholder
     * instance throws IndexOutOfBoundsException.
     */
    @NotNull
    private List<TextRange> textRanges = Collections.emptyList();

    private int partIndex;
    private int numberOfOccurrences;
    private boolean placeholder;
    private boolean initialized;
    private int indexOffset;

    public PartTextOccurrences(@NotNull String elementId, boolean placeholder) {
        this.elementId = elementId;
        this.placeholder = placeholder;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    public int getNumberOfOccurrences() {
        return numberOfOccurrences;
    }

    /**
     * Setting a bare count turns the part into an initialized placeholder, and any previously set
     * ranges are left in the list.
     */
    public void setNumberOfOccurrences(int numberOfOccurrences) {
        this.numberOfOccurrences = numberOfOccurrences;
        placeholder = true;
        initialized = true;
    }

    @NotNull
    public TextRange getTextRange(int index) {
        return textRanges.get(index);
    }

    /**
     * The count always follows the list size, so three ranges give numberOfOccurrences 3, and the
     * part stops being a placeholder.
     */
    public void setTextRanges(@NotNull List<TextRange> textRanges) {
        this.textRanges = textRanges;
        numberOfOccurrences = textRanges.size();
        placeholder = false;
        initialized = true;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public int getIndexOffset() {
        return indexOffset;
    }

    public void setIndexOffset(int indexOffset) {
        this.indexOffset = indexOffset;
    }

    @Nullable
    Integer findRangeIndexFromSelection(@NotNull RangeContext context, @NotNull HtmlRange selectedRange, boolean next) {
        // Null means the part has no matches; -1 means it has matches but no range index inside it
        // can be chosen.
        if (numberOfOccurrences == 0) {
            return null;
        }
        // a placeholder part has only a count, no loaded ranges to compare against
        if (placeholder) {
            return -1;
        }
        if (next) {
            return findNextRangeIndexFromSelection(context, selectedRange);
        }
        return findPrevRangeIndexFromSelection(context, selectedRange);
    }

    @Nullable
    private Integer findNextRangeIndexFromSelection(
            @NotNull RangeContext context,
            @NotNull HtmlRange selectedRange) {
        // Scans forward and returns the first range whose start the comparison does not report as
        // BEFORE the selection. References that no longer resolve are skipped. For example, with
        // range starts at 5, 12 and 20 and a selection at 10, it returns 1. It returns null when
        // no range qualifies.
        for (int i = 0; i < textRanges.size(); i++) {
            HtmlRange range = context.getRange(textRanges.get(i).getRangeReference());
            if (range != null && selectedRange.analyze().comparePoint(range.getStart()) != CompareResult.BEFORE) {
                return i;
            }
        }
        return null;
    }

    @Nullable
    private Integer findPrevRangeIndexFromSelection(
            @NotNull RangeContext context,
            @NotNull HtmlRange selectedRange) {
        // Mirrors the forward scan. It walks from the end and returns the last range whose end the
        // comparison does not report as AFTER the selection, or null if none qualifies.
        for (int i = textRanges.size() - 1; i >= 0; i--) {
            HtmlRange range = context.getRange(textRanges.get(i).getRangeReference());
            if (range != null && selectedRange.analyze().comparePoint(range.getEnd()) != CompareResult.AFTER) {
                return i;
            }
        }
        return null;
    }

}
