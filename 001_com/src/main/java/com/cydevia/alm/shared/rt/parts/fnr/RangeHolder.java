/*
 * Declares one found match: its part, a reference to its range and whether it may be edited. It
 * also offers replacement, which may return null, and a lookup of the part as it stands in a given
 * event context.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeReference;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RangeHolder {
    @Nullable
    HtmlRange replace(@NotNull String text, @NotNull CommonEventContextWithParts eventContext);

    @NotNull
    CommonRichTextPart getPartForCurrentContext(CommonEventContextWithParts eventContext);

    @NotNull
    CommonRichTextPart getPart();

    @NotNull
    HtmlRangeReference getRangeReference();

    boolean isEditable();
}
