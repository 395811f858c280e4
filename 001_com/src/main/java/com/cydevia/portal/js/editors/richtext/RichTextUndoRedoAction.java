/*
 * Toolbar action for one direction of the editor's undo/redo handler: the command "redo" selects
 * redo, and any other command selects undo. Each public constructor registers a listener that
 * enables the button only while the handler has a snapshot in that direction. Executing runs
 * inside a selection transaction and applies the snapshot. It then syncs the model and toolbar
 * while the handler is flagged as inside undo/redo, so any snapshot() request made during that
 * sync is ignored.
 */
package com.cydevia.portal.js.editors.richtext;

import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;
import com.cydevia.reina.web.shared.util.Logger;

public class RichTextUndoRedoAction extends RichTextAction {

    protected RichTextUndoRedoAction() {
    }
    
    public RichTextUndoRedoAction(JSRichTextEditor editor, String command) {
        super(editor, command);
        addListener();
    }
    
    public RichTextUndoRedoAction(JSRichTextEditor editor, IControlContainer toolbar, String command, String icon) {
        super(editor, toolbar, command, icon, command);
        addListener();
    }
    
    /**
     * Passes isRedo() so the editor can keep the undo listener and the redo listener apart.
     */
    private void addListener() {
        editor.setUndoRedoActionListener(new Runnable() {
            public void run() {
                updateButtonState();
            }
        }, isRedo());
    }
    
    private void updateButtonState() {
        button.setEnabled(isRedo()
                ? editor.undoRedoHandler.isRedoAvailable()
                : editor.undoRedoHandler.isUndoAvailable());
    }
    
    public boolean isRedo() {
        return "redo".equals(command);
    }
    
    @Override
    protected JSRichTextEditor.ShortcutKey getShortcutKey() {
        // 'Y' is used for redo and 'Z' for undo, matching the direction chosen by the command.
        return new JSRichTextEditor.ShortcutKey(isRedo() ? 'Y' : 'Z', true, false);
    }
    
    @Override
    protected void executeInternal() {
        editor.startSelectionTransaction();
        try {
            editor.getRangySelectionSharedInTansaction();
            try {
                editor.focus();
                if (isRedo()) {
                    editor.undoRedoHandler.redo();
                } else {
                    editor.undoRedoHandler.undo();
                }
            } catch (Exception e) {
                Logger.error("Error executing command: " + command, e);
            }
            // Errors from undo or redo above are logged, not rethrown, so this sync still runs;
            // the finally block always clears the flag and refreshes both buttons.
            try {
                editor.undoRedoHandler.setInsideUndoOrRedo(true);
                editor.copyValueToModel();
                editor.getToolbar().handleSelectionChange();
            } catch (Exception e) {
                Logger.error("Error after executing command: " + command, e);
            } finally { 
                editor.undoRedoHandler.setInsideUndoOrRedo(false);
                editor.undoRedoHandler.fireStateChanged();
            }
        } finally {
            editor.finishSelectionTransaction();
        }
    }
    
    /**
     * Left empty because button state is driven by the handler's listener rather than by the
     * inherited update.
     */
    @Override
    public void update() {
    }
}
