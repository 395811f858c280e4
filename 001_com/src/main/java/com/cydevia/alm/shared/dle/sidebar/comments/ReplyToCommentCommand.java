/*
 * Adds a reply under an existing saved comment and reopens the thread when its root comment is
 * resolved. The constructor inserts the reply into the matching widget list and the model, then
 * attaches it to its parent. The reopen step needs a transaction, so it is delegated through
 * prepare and execute. undo reverses the list and model changes, detaches the reply and undoes the
 * reopen; redo reattaches the reply first and then replays the rest.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public class ReplyToCommentCommand implements CommonHybridCommand {
    private final @NotNull DleCommentModel parentComment;
    private final @NotNull DleCommentModel newComment;
    private final @NotNull CommonUndoableCommand widgetUndoCommand;
    private final @NotNull CommonUndoableCommand modelUndoCommand;
    private CommonHybridCommand reopenCommentCommand;
    
    //widget and model manipulation
    public ReplyToCommentCommand(@NotNull DleCommentsModel model, @NotNull DleCommentModel parentComment) {
        if (parentComment.isNew()) {
            // Replying to a comment that has not been saved is rejected with
            // IllegalStateException.
            throw new IllegalStateException(); 
        }
        this.parentComment = parentComment;
        // The reply sits one level below its parent, so a reply to a root comment, which is level
        // 0, gets level 1.
        newComment = new DleCommentModel(model.createNewId(), model, parentComment, parentComment.level + 1, null);
        DleCommentModel rootComment = parentComment.getRootComment();
        // The thread's root comment decides the list: if it is referenced or a verdict comment the
        // reply goes to the referenced list, otherwise to the unreferenced one.
        if (model.referencedCommentsIds.contains(rootComment.getId()) || rootComment.isVerdictComment()) {
            widgetUndoCommand = model.referencedComments.insertReply(newComment);
        }
        else {
            widgetUndoCommand = model.unreferencedComments.insertReply(newComment);
        }
        modelUndoCommand = model.insertComment(newComment);
        parentComment.addChild(newComment);
        if (rootComment.isResolvedComment()) {
            // A reply to a resolved thread carries a command that clears the resolved flag;
            // otherwise this stays null and the reopen steps are skipped.
            reopenCommentCommand = rootComment.createResolveCommand(false);
        }
    }
    
    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        if (reopenCommentCommand != null) {
            // When reopening is needed, its prepare result decides whether the reply command may
            // run.
            return reopenCommentCommand.prepare(transaction);
        }
        return true;
    }
    
    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        if (reopenCommentCommand != null) {
            reopenCommentCommand.execute(transaction);
        }
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        widgetUndoCommand.undo(context);
        modelUndoCommand.undo(context);
        // The reply is detached after the list and model undo commands, and the reopen is undone
        // last.
        newComment.removeFromParent();
        if (reopenCommentCommand != null) {
            reopenCommentCommand.undo(context);
        }
    }
    
    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        // The reply is reattached to its parent before the widget and model redo commands run.
        parentComment.addChild(newComment);
        widgetUndoCommand.redo(context);
        modelUndoCommand.redo(context);
        if (reopenCommentCommand != null) {
            reopenCommentCommand.redo(context);
        }
        
    }
}
