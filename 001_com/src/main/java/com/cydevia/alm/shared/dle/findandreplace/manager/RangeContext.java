/*
 * Gives access to the selection and converts between live HtmlRange objects and stored
 * HtmlRangeReference handles. getRange may return null, and callers such as PartTextOccurrences
 * skip such ranges.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RangeContext {

    @Nullable
    HtmlRange getSelectedRange();

    void setSelectedRange(@Nullable HtmlRange range);

    @Nullable
    HtmlRange getRange(@NotNull HtmlRangeReference rangeReference);

    @NotNull
    HtmlRangeReference getRangeReference(@NotNull HtmlRange range);

}
