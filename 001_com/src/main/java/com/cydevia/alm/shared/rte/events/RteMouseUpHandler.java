/*
 * On mouse up, clears the undo stack's last key-down state, lets the context actions manager react
 * to the event, then auto-resizes the editor.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteMouseUpHandler extends RteEventHandler {

    public RteMouseUpHandler(@NotNull RichTextEditor editor) {
        super(editor);
    }

    @Override
    protected void handleImpl(@NotNull RteEvent event) {
        editor.getUndoStack().clearLastKeyDownState();
        editor.getContextActionsManager().handleMouseUp(event);
        editor.autoResize();
    }
}
