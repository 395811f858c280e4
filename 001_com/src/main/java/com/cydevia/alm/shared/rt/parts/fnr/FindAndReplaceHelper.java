/*
 * Declares find and replace for one part. find returns a holder for each match of the text, with
 * or without case sensitivity. replace swaps a range's content for new text and returns the
 * resulting range, or null.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FindAndReplaceHelper {

    @NotNull
    ImmutableStrictList<RangeHolder> find(@NotNull String text, boolean matchCase, @NotNull CommonEventContextWithParts eventContext);

    @Nullable
    HtmlRange replace(@NotNull HtmlRange range, @NotNull String text, @NotNull UiContext uiContext);
}
