/*
 * Removes a batch of unreferenced root comments in one undoable step. The constructor removes them
 * from the unreferenced widget list and marks them as removed in the model, keeping both undo
 * commands. undo and redo replay those two commands, widget list first and then model.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public class RemoveUnreferencedCommentsCommand implements CommonUndoableCommand {
    private final @NotNull CommonUndoableCommand widgetUndoCommand;
    private final @NotNull CommonUndoableCommand modelUndoCommand;
    
    /**
     * All changes happen during construction, so creating this object already removes the
     * comments.
     */
    public RemoveUnreferencedCommentsCommand(@NotNull DleCommentsModel model, @NotNull ImmutableStrictList<DleCommentModel> unreferencedRootComments) {
        widgetUndoCommand = model.unreferencedComments.removeUnreferenced(unreferencedRootComments);
        modelUndoCommand = model.markUnreferencedAsRemoved(unreferencedRootComments);
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        widgetUndoCommand.undo(context);
        modelUndoCommand.undo(context);
    }
    
    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        widgetUndoCommand.redo(context);
        modelUndoCommand.redo(context);
    }
}
