/*
 * Merges the second of two work item parts into the first. prepare registers the first part for
 * change and the second for removal, and always returns true. execute creates a child undoable
 * command from the mediator, moves the cursor to the end of the first part, moves the second
 * part's content into it, removes the second part and reports it to the mediator as unmarked. undo
 * and redo delegate to the child command, so they need execute to have run.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public class MergeWorkItemPartsCommand implements CommonHybridCommand {

    @NotNull
    private final WorkItemPart first;

    @NotNull
    private final WorkItemPart second;

    private CommonUndoableCommand childCommand;

    public MergeWorkItemPartsCommand(@NotNull WorkItemPart first, @NotNull WorkItemPart second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(first);
        transaction.partForRemove(second);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        DleEventContext eventContext = (DleEventContext) transaction.getEventContext();

        childCommand = eventContext.getMediator().createUndoableCommand();

        // The cursor moves before the new content arrives, so it stays where the first part's own
        // content ended.
        first.getSelectionHelper().moveCursor(eventContext).toEnd();

        second.cleanUp();
        second.moveContentToPart(first, eventContext.getUiContext());
        second.remove();
        eventContext.getMediator().workItemPartUnmarked(second);
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        childCommand.undo(context);
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        childCommand.redo(context);
    }
}
