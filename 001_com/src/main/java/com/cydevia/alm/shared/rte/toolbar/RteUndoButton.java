/*
 * Toolbar button that undoes the editor's last command through its undo stack, and is enabled only
 * while that stack reports an undo available.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;

import org.jetbrains.annotations.NotNull;

class RteUndoButton extends RichTextToolbarButton<RteEventContext> {
    @NotNull
    private final RichTextEditor editor;

    public RteUndoButton(@NotNull RichTextEditor editor, @NotNull UiContext context) {
        super("/cydevia/ria/images/dle/undo.png", context.localization().getString(
                "richtext.toolbar.undo.tooltip"), null);
        this.editor = editor;

        // The undo shortcut is bound here, when the button is built.
        setShortcut(Shortcuts.undo);
    }

    @Override
    public void update(@NotNull RteEventContext eventContext) {
        // The enabled state comes from the undo stack, not from the passed event context;
        // RteToolbar.updateUndoAndRedo triggers this refresh.
        setEnabled(editor.getUndoStack().isUndoAvailable());
    }

    @Override
    protected void execute() {
        editor.getUndoStack().undo();
    }
}
