/*
 * Supplies a find-and-replace helper with its part, the range the search walks and the content
 * range used to judge editability.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public interface FindAndReplacePartProxy {

    @NotNull
    CommonRichTextPart getPart();

    @NotNull
    HtmlRange getPartRange();

    @NotNull
    HtmlRange getContentRange();
}
