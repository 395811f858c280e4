/*
 * Undo entry that restores the work-item part editor state together with the selection and scroll
 * position. The constructor snapshots the current editor state, selection and scroll as the undo
 * target. undo first snapshots the present as the redo target and then restores; the redo fields
 * are set only by undo, so redo relies on a preceding undo. Both directions set the mediator's
 * insideUndoOrRedo flag while applying.
 */
package com.cydevia.alm.shared.dle.commands;

import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.mediator.DleMediatorProxyNewImpl;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;

import org.jetbrains.annotations.NotNull;

public class DleUndoableCommandWrapper implements CommonUndoableCommand {

    @NotNull
    private final DleMediatorProxyNewImpl mediator;

    @NotNull
    private final RichTextUndoRedoHandler.State undoState;

    @NotNull
    private final CommonSelectionState undoSelectionState;
    @NotNull
    private final HtmlScrollState undoScrollState;

    private RichTextUndoRedoHandler.State redoState;
    private CommonSelectionState redoSelectionState;
    private HtmlScrollState redoScrollState;

    /**
     * Whatever editor state, selection and scroll exist at construction become what undo returns
     * to.
     */
    public DleUndoableCommandWrapper(@NotNull DleEventContext context, @NotNull DleMediatorProxyNewImpl mediator) {
        this.mediator = mediator;

        undoState = mediator.getWorkItemsPartEditor().currentState();
        undoSelectionState = context.getSelectionState();
        undoScrollState = context.getScrollState();
    }

    @Override
    public void undo(@NotNull CommonEventContextWithParts context) {
        // The present state is taken before restoring, so redo can return to it.
        redoState = mediator.getWorkItemsPartEditor().currentState();
        redoSelectionState = context.getSelectionState();
        redoScrollState = context.getScrollState();

        try {
            // The flag is reset in finally, so it is cleared even if restoring or applying throws.
            mediator.insideUndoOrRedo = true;
            // Selection and scroll are restored before the editor state is applied. The apply
            // calls receive false here and true in redo.
            undoSelectionState.restore(context);
            context.setScrollState(undoScrollState);
            undoState.prepareBeforeApply(false);
            undoState.apply(false);
        } finally {
            mediator.insideUndoOrRedo = false;

        }
    }

    @Override
    public void redo(@NotNull CommonEventContextWithParts context) {
        // Replays the snapshot taken by the last undo, in the same order as undo.
        try {
            mediator.insideUndoOrRedo = true;
            redoSelectionState.restore(context);
            context.setScrollState(redoScrollState);
            redoState.prepareBeforeApply(true);
            redoState.apply(true);
        } finally {
            mediator.insideUndoOrRedo = false;

        }
    }

}
