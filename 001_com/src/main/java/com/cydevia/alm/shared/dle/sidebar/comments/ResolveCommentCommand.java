/*
 * Sets or clears a comment's resolved flag. prepare saves the previous flag and, when the
 * comment's marker lies in an editable part, locks that part; prepare always allows the command.
 * execute and redo set the requested flag, refresh the marker through the view and refresh the
 * thread. undo restores the saved flag and refreshes the thread.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

class ResolveCommentCommand implements CommonHybridCommand {
    protected final DleCommentModel comment;
    private boolean resolve;
    private boolean oldResolved;
    private HtmlElement marker;
    
    ResolveCommentCommand(@NotNull DleCommentModel comment, boolean resolve) {
        this.comment = comment;
        this.resolve = resolve;
    }
    
    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        // The previous value is captured in prepare, before execute changes it, so undo returns to
        // the state from before the command.
        oldResolved = comment.resolved;
        CommonEventContextWithParts eventContext = transaction.getEventContext();
        marker = eventContext.getElementById(comment.getMarkerElementId());
        if (marker != null) {
            CommonRichTextPart part = eventContext.getParts().getPartFor(marker);
            // A missing marker, a marker with no part or a non-editable part does not block the
            // command; only the locking is skipped.
            if (part != null && part.isEditable()) {
                transaction.partForChange(part);
            }
        }
        return true;
    }
    
    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        doSetResolved(transaction.getEventContext());
    }
    
    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        comment.resolved = oldResolved;
        comment.refreshThread();
    }
    
    @Override
    public void redo(@NotNull CommonEventContextWithParts eventContext) {
        doSetResolved(eventContext);
    }
    
    /**
     * Shared by execute and redo so both apply the same flag and refresh the same views.
     */
    private void doSetResolved(@NotNull CommonEventContextWithParts eventContext) {
        comment.resolved = resolve;
        comment.commentsModel.getView().refreshCommentMarker(comment, eventContext);
        comment.refreshThread();
    }

}
