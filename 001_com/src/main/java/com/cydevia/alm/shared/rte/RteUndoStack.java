/*
 * Keeps bounded undo and redo histories of editor snapshots for a RichTextEditor. Commands go
 * through execute, which takes a snapshot before running them. Keystrokes go through
 * rememberStateForKeyDown, which with a collapsed selection takes one snapshot per run of changing
 * keys. Undo and redo each push the current state onto the opposite stack, restore the top of
 * their own stack, and copy the value to the model. Every new snapshot clears the redo stack.
 */
package com.cydevia.alm.shared.rte;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.rte.events.RteEvent;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public final class RteUndoStack {

    /**
     * Limit per stack: pushing an 11th entry drops the oldest one.
     */
    private static final int STACK_MAXIMUM_SIZE = 10;

    @NotNull
    private final RichTextEditor editor;

    private final StrictListImpl<RteUndoState> undoStack = new StrictListImpl<RteUndoState>();
    private final StrictListImpl<RteUndoState> redoStack = new StrictListImpl<RteUndoState>();

    /**
     * True while inside a typing run whose start already has a snapshot.
     */
    private boolean lastStateWasKeyDown;

    public RteUndoStack(@NotNull RichTextEditor editor) {
        super();
        this.editor = editor;
    }

    public void execute(@NotNull final RteCommand command) {
        // Commands on a read-only model are ignored entirely, so no snapshot is taken.
        if (editor.getModel().isReadOnly()) {
            return;
        }
        editor.executeInContext(new RunnableInContext<RteEventContext>() {

            @Override
            public void run(@NotNull RteEventContext context) {
                // The snapshot is taken inside the context, before the command changes anything.
                RteUndoStack.this.rememberState();
                HtmlRange range = command.execute();
                if (range != null) {
                    context.setSelection(range);
                }
                editor.copyValueToModel();
                editor.autoResize();
            }
        });
    }

    public void rememberState() {
        redoStack.clear();
        pushStateTo(undoStack);
        clearLastKeyDownState();
    }

    public void rememberStateForKeyDown(@NotNull RteEvent event) {
        // Non-changing keys end the typing run, and a changing key over a non-collapsed selection
        // always takes a snapshot. Example: typing abc at a caret records one state, so a single
        // undo removes all three letters.
        if (!CommonPartKeyDownHandler.isChangingKey(event.getBasicEvent())) {
            clearLastKeyDownState();
        } else if (!event.getEventContext().getSelection().isCollapsed()) {
            rememberState();
        } else if (!lastStateWasKeyDown) {
            // only the first key of a typing sequence records a state
            rememberState();
            lastStateWasKeyDown = true;
        }
    }

    private void pushStateTo(@NotNull StrictListImpl<RteUndoState> stack) {
        // The new state captures the current body HTML and selection.
        stack.add(new RteUndoState(editor));
        if (stack.size() > STACK_MAXIMUM_SIZE) {
            stack.remove(0);
        }
    }

    private void popStateFrom(@NotNull StrictListImpl<RteUndoState> stack) {
        // Expects a non-empty stack; isUndoAvailable and isRedoAvailable tell whether undo and
        // redo have one.
        RteUndoState state = stack.remove(stack.size() - 1);
        state.restore();
    }

    public void undo() {
        // The current state goes onto the redo stack before the undo snapshot is restored, so redo
        // can return to it.
        pushStateTo(redoStack);
        popStateFrom(undoStack);
        editor.copyValueToModel();
        // Ends any typing run, so the next changing key records a fresh state.
        clearLastKeyDownState();
    }

    public void redo() {
        pushStateTo(undoStack);
        popStateFrom(redoStack);
        editor.copyValueToModel();
        clearLastKeyDownState();
    }

    public boolean isUndoAvailable() {
        return !undoStack.isEmpty();
    }

    public boolean isRedoAvailable() {
        return !redoStack.isEmpty();
    }

    public void clearLastKeyDownState() {
        lastStateWasKeyDown = false;
    }
}
