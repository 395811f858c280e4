/*
 * Keeps a range as node references plus plain offsets, so it can be rebuilt against a later event
 * context. The constructor turns both containers into references through the context, and getRange
 * resolves them again and builds a new range, returning null when resolution or the bounds check
 * fails.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlRangeReferenceImpl<U extends CommonEventContextBase<U>> implements HtmlRangeReference<U> {

    @NotNull
    private final HtmlNodeReference<HtmlNode, U> startNodeReference;
    /**
     * The offsets are stored as plain numbers and do not follow later edits to the containers.
     */
    private int startOffset;

    @NotNull
    private final HtmlNodeReference<HtmlNode, U> endNodeReference;
    private int endOffset;

    public HtmlRangeReferenceImpl(@NotNull HtmlRange range, @NotNull CommonEventContextWithParts context) {
        this.startNodeReference = context.getNodeReference(range.getStart().getContainer());
        this.startOffset = range.getStart().getOffset();

        this.endNodeReference = context.getNodeReference(range.getEnd().getContainer());
        this.endOffset = range.getEnd().getOffset();
    }

    @Nullable
    @Override
    public HtmlRange getRange(@NotNull U context) {
        HtmlNode startNodeContainer = startNodeReference.get(context);
        HtmlNode endNodeContainer = endNodeReference.get(context);

        // If either container can no longer be resolved, null is returned. The stored offsets are
        // not clamped, so a container that became shorter also yields null.
        try {
            // Building each point runs the HtmlRangePoint bounds check, whose
            // IllegalArgumentException is caught below.
            return (startNodeContainer != null && endNodeContainer != null) ?
                    HtmlRange.atPoint(new HtmlRangePoint(startNodeContainer, startOffset)).
                            atPoint(new HtmlRangePoint(endNodeContainer, endOffset)) :
                    null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
