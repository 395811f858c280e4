/*
 * Creates a new root comment and, unless the signature data carries a verdict, inserts a marker
 * element for it into the rich text at the current selection. prepare locks the edited part when a
 * marker will be inserted. execute builds the comment and inserts the marker, then looks for the
 * nearest earlier marker and hands that comment to the referenced-comments list together with the
 * new one, and finally registers the comment in the model. The undo commands returned by the list
 * and the model are kept, and undo and redo replay them in that order.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command with a prepare step that locks parts and an execute step that changes the document and
 * the comment lists.
 */
final class InsertCommentCommand implements CommonHybridCommand {
	private final @NotNull DleCommentsModel model;
	private final @Nullable SharedSignatureData signatureData;
	/**
	 * Assigned in execute before markPreviousComment reads it, so the marker gets the new
	 * comment's id.
	 */
	private DleCommentModel newComment;
	/**
	 * Both undo commands are null until execute has run, so undo and redo depend on execute having
	 * happened first.
	 */
	private CommonUndoableCommand widgetUndoCommand;
	private CommonUndoableCommand modelUndoCommand;
	
	InsertCommentCommand(@NotNull DleCommentsModel model, @Nullable SharedSignatureData signatureData) {
	    this.model = model;
        this.signatureData = signatureData;
	}
	
	@Override
	public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
	    // When a verdict is present no marker is written, so no part needs locking and the command
	    // is always allowed.
	    if (!insertsMarker()) {
	        return true;
	    }
	    CommonSelectionWithParts selection = transaction.getEventContext().getSelection();
        // Any selection outside an editable part refuses the command; getRangeForInsertingMarker
        // later relies on this by casting the selection without a check.
        if (selection instanceof SelectionInsideEditablePart) {
            transaction.partForChange(((SelectionInsideEditablePart) selection).getPart());
            return true;
        }
        return false;
	}
	
	@Override
	public void execute(@NotNull CommonCommandTransaction transaction) {
        // A null parent and level 0 make this a root comment.
        newComment = new DleCommentModel(model.createNewId(), model, null, 0, signatureData);
        newComment.created = new Date();
        // markPreviousComment is evaluated as the argument, so the marker is already in the
        // document when the widget list receives the new comment.
        widgetUndoCommand = model.referencedComments.insertNewRootComment(newComment, markPreviousComment(transaction));
        modelUndoCommand = model.insertComment(newComment);
	}
	
	/**
	 * Returns null when no marker is inserted, and also when no earlier comment marker is found.
	 */
	private @Nullable DleCommentModel markPreviousComment(@NotNull CommonCommandTransaction transaction) {
	    if (insertsMarker()) {
	        HtmlElement marker = insertMarker(newComment, transaction.getEventContext());
	        return findPreviousComment(marker, transaction.getEventContext());
	    } else {
	        return null;
	    }
	}
	
	/**
	 * True when there is no signature data, or when the signature data has no verdict.
	 */
	private boolean insertsMarker() {
	    if (signatureData != null && signatureData.getVerdict() != null) {
	        return false;
	    }
	    return true;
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
	
	/**
	 * The earlier marker's element id is turned back into a comment id and looked up among the
	 * root comments; a missing entry also yields null.
	 */
	private @Nullable DleCommentModel findPreviousComment(HtmlElement marker, CommonEventContextWithParts context) {
	    DleCommentModel previousComment = null;
        HtmlElement previousMarker = new PreviousCommentMarkerFinder(marker, context).find();
        if (previousMarker != null) {
            String previousCommentId = RichTextCommentMarker.getCommentIdFromElementId(previousMarker.getId());
            previousComment = model.rootComments.get(previousCommentId); 
        }
        return previousComment;
	}

    private @NotNull HtmlElement insertMarker(@NotNull DleCommentModel newComment, @NotNull CommonEventContextWithParts eventContext) {
        HtmlRange range = getRangeForInsertingMarker(eventContext, newComment);
        HtmlElement workingDiv = range.getStart().getContainer().createNewElement().div();
        // The final flag only records whether signature data was supplied.
        HtmlElement marker = RichTextCommentMarker.createNewCommentMarker(newComment.getId(), workingDiv, eventContext.getUiContext(), signatureData != null);
        range.execute().insertNode(marker);
        // Puts the caret directly after the new marker so further input lands behind it.
        eventContext.setHtmlRange(HtmlRange.createAfterNode(marker));
        return marker;
    }
    
    
    /**
     * For work item parts the comment may sit inside the text only if the item is not external and
     * the part is either editable or commentable. For example, a non-external, read-only but
     * commentable item keeps the selected range, while an external item never does. In that case
     * the comment records the work item reference, and the cursor is moved to the end of the part.
     * The range is then read again from the event context, because moving the cursor replaces the
     * selection.
     */
    private @NotNull HtmlRange getRangeForInsertingMarker(@NotNull CommonEventContextWithParts eventContext, @NotNull DleCommentModel newComment) {
        SelectionInsideEditablePart selection = (SelectionInsideEditablePart) eventContext.getSelection();
        HtmlRange range = selection.getRange();
        if (selection instanceof SelectionInsideWorkItemPart) {
            WorkItemPart part = (WorkItemPart) selection.getPart();
            boolean isCommentable = model.getDleModel().getPermissions().isWICommentable(part.getIdHandler().getWorkItemReference());
            boolean canPlaceCommentInMiddle = !part.getIdHandler().isExternal() && (part.isEditable() || isCommentable);
            if (!canPlaceCommentInMiddle) {
                newComment.setReferredWorkItem(part.getIdHandler().getWorkItemReference());
                part.getSelectionHelper().moveCursor(eventContext).toEnd();
                return ObjectUtils.notNull(eventContext.getSelection().getRange());
            }
        }
        // Unless the configuration asks for direct placement, the insertion point is moved past
        // the end of the current word.
        if (!RichTextCommentMarker.isPlaceCommentsDirectly(eventContext.getUiContext().config())) {
            range = range.moveCursorAfterCurrentWord();
        }
        return range;
    }
}
