/*
 * Selection helper for heading parts: a range covers the whole heading only when it is not
 * collapsed, is not a single-character key event, and contains the heading's content range shrunk
 * to its content.
 */
package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.impl.NormalPartSelectionHelper;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeHeadingSelectionHelper extends NormalPartSelectionHelper {
    public RpeHeadingSelectionHelper(@NotNull RpeHeadingPart part) {
        super(part);
    }

    @Override
    public boolean isWholeContentInside(@NotNull HtmlRange range, @Nullable HtmlEvent event) {
        if (range.isCollapsed() || isSingleCharacterOnKeyEvent(range, event)){
            return false;
        }
        return range.analyze().containsRange(getContentRange().shrinkBoundariesToContent(false, false));
    }

}
