/*
 * Implements RangeContext on top of one CommonEventContextWithParts. The selection is read from
 * and written to that context, and range references are created for, and resolved against, the
 * same context.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeReference;
import com.cydevia.alm.shared.html.selection.HtmlRangeReferenceImpl;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RangeContextImpl implements RangeContext {

    @NotNull
    private CommonEventContextWithParts context;

    public RangeContextImpl(@NotNull CommonEventContextWithParts context) {
        this.context = context;
    }

    @Override
    @Nullable
    public HtmlRange getSelectedRange() {
        // Returns the range of the context's current selection, which may be null.
        return context.getSelection().getRange();
    }

    @Override
    public void setSelectedRange(@Nullable HtmlRange selectedRange) {
        // The interface allows null here; what null does to the selection is decided by the
        // context's setHtmlRange.
        context.setHtmlRange(selectedRange);
    }

    @Override
    @Nullable
    public HtmlRange getRange(@NotNull HtmlRangeReference rangeReference) {
        return rangeReference.getRange(context);
    }

    @Override
    @NotNull
    public HtmlRangeReference getRangeReference(@NotNull HtmlRange range) {
        // Each call creates a new reference bound to this context, so two calls with the same
        // range return different reference objects.
        return new HtmlRangeReferenceImpl<>(range, context);
    }

}
