/*
 * Undo entry for the work-item part editor state alone, with no selection or scroll. The
 * constructor snapshots the editor state as the undo target, and undo snapshots the present as the
 * redo target before restoring. Both directions set the mediator's insideUndoOrRedo flag around
 * applying and clear it in finally. redoState is set only by undo.
 */
package com.cydevia.alm.shared.dle.commands;

import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.mediator.DleMediatorProxyNewImpl;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;

import org.jetbrains.annotations.NotNull;

public class SimpleUndoableCommandWrapper implements CommonUndoableCommand {

    @NotNull
    protected final DleMediatorProxyNewImpl mediator;

    @NotNull
    protected final RichTextUndoRedoHandler.State undoState;

    protected RichTextUndoRedoHandler.State redoState;

    public SimpleUndoableCommandWrapper(@NotNull DleMediatorProxyNewImpl mediator) {
        this.mediator = mediator;

        undoState = mediator.getWorkItemsPartEditor().currentState();
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        // Captured before applying, so redo returns to the state undo left behind.
        redoState = mediator.getWorkItemsPartEditor().currentState();
        try {
            mediator.insideUndoOrRedo = true;
            undoState.prepareBeforeApply(false);
            undoState.apply(false);
        } finally {
            mediator.insideUndoOrRedo = false;
        }
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        try {
            mediator.insideUndoOrRedo = true;
            // The apply calls receive true here and false in undo.
            redoState.prepareBeforeApply(true);
            redoState.apply(true);
        } finally {
            mediator.insideUndoOrRedo = false;
        }
    }

}
