/*
 * Removes a reply comment, with all the work done in the constructor. The comment is removed from
 * the widget list that matches it and marked as removed in the model, then detached from its
 * parent. undo replays both undo commands and reinserts the comment at its old index; redo repeats
 * the removals and detaches it again.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public class RemoveChildCommentCommand implements CommonUndoableCommand {
    private final @NotNull DleCommentModel comment;
    private final DleCommentModel parent;
    private final int index;
    private final @NotNull CommonUndoableCommand widgetUndoCommand;
    private final @NotNull CommonUndoableCommand modelUndoCommand;
    
    public RemoveChildCommentCommand(@NotNull DleCommentsModel model, @NotNull DleCommentModel comment) {
        this.comment = comment;
        // The parent is captured before removeFromParent, which detaches the comment from it.
        parent = comment.getParent();
        // Referenced comments and verdict comments live in the referenced list; all others live in
        // the unreferenced list.
        if (model.isReferencedComment(comment) || comment.isVerdictComment()) {
            widgetUndoCommand = model.referencedComments.remove(comment);
        }
        else {
            widgetUndoCommand = model.unreferencedComments.remove(comment);
        }
        modelUndoCommand = model.markAsRemoved(comment);
        // The index returned here is what undo uses to put the comment back at the same position
        // among its siblings.
        index = comment.removeFromParent();
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        widgetUndoCommand.undo(context);
        modelUndoCommand.undo(context);
        parent.insertChild(index, comment);
    }
    
    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        widgetUndoCommand.redo(context);
        modelUndoCommand.redo(context);
        comment.removeFromParent();
    }

}
