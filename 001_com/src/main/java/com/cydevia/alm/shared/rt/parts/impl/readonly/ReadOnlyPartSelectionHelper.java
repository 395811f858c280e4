package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.SelectionHelper;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides support of selection of all readonly parts.
 * By default the selection helper acts like all parts are the whole text.
 */
public class ReadOnlyPartSelectionHelper implements SelectionHelper {

    private final @NotNull ReadOnlyPart part;

    /** Basic constructor. */
    public ReadOnlyPartSelectionHelper(@NotNull ReadOnlyPart part) {
        this.part = part;
    }

    /**
     * Returns <code>true</code> if the range includes everything what is inside the part.
     */
    @Override
    public boolean isWholeContentInside(@NotNull HtmlRange range, @Nullable HtmlEvent event) {
        // A caret has no extent, so it never counts as selecting the part, even when the part is
        // empty.
        if (range.isCollapsed()) {
            // collapsed selection is not a content selection
            return false;
        }

        // The content range is shrunk to its actual content first, so a range ending just inside
        // the element's edges still counts as covering everything.
        HtmlRange contentRange = HtmlRange.createForNodeContents(part.getElement()).shrinkBoundariesToContent(false, false);
        return range.analyze().containsRange(contentRange);
    }

}
