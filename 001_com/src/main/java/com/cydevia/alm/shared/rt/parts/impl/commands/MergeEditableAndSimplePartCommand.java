/*
 * Joins a simple part onto the end of an editable part and keeps the caret at the join. prepare
 * registers the editable part for change and the simple part for removal, and always returns true.
 * execute cleans up both parts, moves the content across and removes the simple part.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.rt.selection.impl.HtmlRangePointStateImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Moves content from the simple part into the editable part, removes simple part
 */
public class MergeEditableAndSimplePartCommand implements CommonCommand {

    @NotNull
    private final EditablePart editablePart;

    @NotNull
    private final SimplePart simplePart;

    public MergeEditableAndSimplePartCommand(@NotNull EditablePart editablePart, @NotNull SimplePart simplePart) {
        this.editablePart = editablePart;
        this.simplePart = simplePart;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(editablePart);
        transaction.partForRemove(simplePart);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        CommonEventContextWithParts eventContext = transaction.getEventContext();

        // The caret is fixed at the end of the editable part and saved relative to its element
        // before anything changes, because the cleanup and the move alter the markup that a raw
        // point refers to.
        HtmlRangePoint point = editablePart.getSelectionHelper().fixCursor().atEnd();
        HtmlRangePointStateImpl pointState = new HtmlRangePointStateImpl(editablePart.getElement(), point);

        editablePart.cleanUp();
        simplePart.cleanUp();
        simplePart.moveContentToPart(editablePart, eventContext.getUiContext());
        simplePart.remove();

        // Resolves the saved point against the changed element. If it cannot be restored, the
        // event context keeps its current range.
        point = pointState.getRestoredPoint(editablePart.getElement());
        if (point != null) {
            eventContext.setHtmlRange(point.toRange());
        }
    }
}
