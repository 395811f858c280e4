/*
 * Heading part that exposes a title flag, its heading level and its content range.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public interface CommonHeadingPart extends PartWithOutlineNumbers {
    boolean isTitle();

    int getHeadingLevel();

    @NotNull
    HtmlRange getContentRange();
}
