/*
 * Declares one check: whether a range covers the whole content, given an optional triggering
 * event.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SelectionHelper {

    boolean isWholeContentInside(@NotNull HtmlRange range, @Nullable HtmlEvent event);

}
