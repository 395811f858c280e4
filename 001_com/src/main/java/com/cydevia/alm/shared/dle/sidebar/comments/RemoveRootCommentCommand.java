/*
 * Removes a root comment. For referenced, new or verdict comments this also deletes the comment's
 * marker from the rich text; for other comments only the unreferenced list is touched. prepare
 * locates the marker, decides whether removal is permitted and locks the part that holds it.
 * execute removes the marker and the list entry, then marks the comment as removed in the model.
 * undo and redo replay the list and model undo commands in that order.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

final class RemoveRootCommentCommand implements CommonHybridCommand {
    private final DleCommentsModel model;
    private final DleCommentModel comment;
    private final boolean treatAsReferenced;
    private HtmlElement marker;
    private CommonUndoableCommand widgetUndoCommand;
    private CommonUndoableCommand modelUndoCommand;
    
    RemoveRootCommentCommand(@NotNull DleCommentsModel model, @NotNull DleCommentModel comment) {
        this.model = model;
        this.comment = comment;
        // Fixed at construction, so later changes to the comment do not alter which path is taken.
        // Comments not yet saved count as referenced.
        treatAsReferenced = model.isReferencedComment(comment) || comment.isNew() || comment.isVerdictComment();
    }
    
    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        if (!treatAsReferenced) {
            return true;
        }
        CommonEventContextWithParts eventContext = transaction.getEventContext();
        // Kept in a field so execute can remove the element that prepare found.
        marker = eventContext.getElementById(comment.getMarkerElementId());
        // With no marker no part has to be locked, so removal is always allowed. A comment not yet
        // saved may always be removed; the part holding its marker is still registered for change.
        if (marker == null) {
            return true;
        }
        if (comment.isNew()) {
            CommonRichTextPart newPart = eventContext.getParts().getPartFor(marker);
            if (newPart != null) {
                transaction.partForChange(newPart);
            }
            return true;
        }
        if (marker != null) {
            // A marker that belongs to no part falls through to the final false, refusing removal.
            CommonRichTextPart part = eventContext.getParts().getPartFor(marker);
            if (part != null) {
                // Without document-management permission, a read-only part is acceptable only if
                // it is an external work item. For example, a read-only external work item part is
                // locked and allowed, while a read-only text part refuses the command.
                if (!model.getDleModel().getPermissions().canManageDocument() && !part.isEditable()) {
                    if (!(part instanceof WorkItemPart)) {
                        return false;
                    }
                    WorkItemPart wi = (WorkItemPart) part;
                    if (!wi.getIdHandler().isExternal()) {
                        return false;
                    }
                }
                transaction.partForChange(part);
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        if (treatAsReferenced) {
            if (marker != null) {
                // The caret is placed just before the marker while the marker is still in the
                // document, then the marker is detached.
                transaction.getEventContext().setHtmlRange(HtmlRange.createBeforeNode(marker));
                marker.removeFromParent();
            }
            widgetUndoCommand = model.referencedComments.remove(comment);
        }
        else {
            widgetUndoCommand = model.unreferencedComments.remove(comment);
        }
        // Marking in the model happens on both paths, after the list entry has been removed.
        modelUndoCommand = model.markAsRemoved(comment);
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
