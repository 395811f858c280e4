/*
 * Gives a part's cursor positions: fixed points at the start or end, or a corrected form of a
 * given middle point.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.selection.HtmlRangePoint;

import org.jetbrains.annotations.NotNull;

public interface PartCursorFixer
{

    @NotNull
    HtmlRangePoint atStart();
    
    @NotNull
    HtmlRangePoint inTheMiddle(@NotNull final HtmlRangePoint cursorPoint);
    
    @NotNull
    HtmlRangePoint atEnd();
    
}
