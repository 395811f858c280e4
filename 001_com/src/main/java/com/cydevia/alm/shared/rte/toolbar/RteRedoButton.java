/*
 * Redo button for the rich text editor toolbar, bound to the redo shortcut. update enables it only
 * while the editor's undo stack reports a redo, and execute calls redo on that stack directly,
 * without entering an editor context.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;

import org.jetbrains.annotations.NotNull;

class RteRedoButton extends RichTextToolbarButton<RteEventContext> {

    @NotNull
    private final RichTextEditor editor;

    public RteRedoButton(@NotNull RichTextEditor editor, @NotNull UiContext uiContext) {
        super("/cydevia/ria/images/dle/redo.png", uiContext.localization().getString("richtext.toolbar.redo.tooltip"),
                null);
        this.editor = editor;
        setShortcut(Shortcuts.redo);
    }

    @Override
    public void update(@NotNull RteEventContext eventContext) {
        // The event context is ignored; only the undo stack decides the state.
        setEnabled(editor.getUndoStack().isRedoAvailable());
    }

    @Override
    protected void execute() {
        editor.getUndoStack().redo();
    }
}
