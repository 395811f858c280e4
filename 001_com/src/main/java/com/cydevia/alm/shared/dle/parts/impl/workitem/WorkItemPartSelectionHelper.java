/*
 * Routes cursor fixing, cursor moving and the bottom of the editable area for a work item part to
 * the part's layouter, on top of the shared selection behaviour for work items and headings.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPartSelectionHelper extends WorkItemOrHeadingSelectionHelper {

    @NotNull
    private final WorkItemPart part;

    public WorkItemPartSelectionHelper(WorkItemPart part) {
        super(part);
        this.part = part;
    }

    @Override
    @NotNull
    public PartCursorFixer fixCursor() {
        return part.layouter.fixCursor();
    }

    @Override
    @NotNull
    public WorkItemPartCursorMover moveCursor(@NotNull CommonEventContextWithParts eventContext) {
        // The event context must be a DleEventContext for this cast.
        return part.layouter.moveCursor((DleEventContext) eventContext);
    }

    @Override
    protected int getEditableAreaAbsoluteBottom() {
        return part.layouter.getEditableAreaAbsoluteBottom();
    }

    @Override
    @Nullable
    protected HtmlRangePoint fixCursorMoving(@NotNull HtmlRangePoint cursorPoint, @NotNull HtmlEvent event) {
        // The layouter's corrected point wins; the shared handling decides only when the layouter
        // returns null.
        HtmlRangePoint point = part.layouter.fixCursorMoving(cursorPoint, event);
        if(point != null) {
            return point;
        }
        return super.fixCursorMoving(cursorPoint, event);
    }

}
