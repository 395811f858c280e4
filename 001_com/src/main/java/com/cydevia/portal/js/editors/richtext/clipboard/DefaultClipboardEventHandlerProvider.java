/*
 * Supplies an editor's clipboard handlers. Copy and cut always get one shared inner Handler, which
 * takes an undo snapshot before the operation, leaves the operation itself to the browser, then
 * syncs the model and toolbar. Paste gets the same shared handler except under IE, where each call
 * builds a new DefaultPasteEventHandler.
 */
package com.cydevia.portal.js.editors.richtext.clipboard;

import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.reina.web.js.util.JSUtil;

public class DefaultClipboardEventHandlerProvider implements IClipboardEventHandlerProvider {

    private Handler handler;
    private JSRichTextEditor editor;

    public DefaultClipboardEventHandlerProvider(JSRichTextEditor editor) {
        this.editor = editor;
        this.handler = new Handler();
    }

    @Override
    public IClipboardEventHandler getCopyEventHandler() {
        return handler;
    }

    @Override
    public IClipboardEventHandler getCutEventHandler() {
        return handler;
    }

    @Override
    public IClipboardEventHandler getPasteEventHandler() {
        // A new instance per call, because a paste handler keeps its own container in a field.
        if (JSUtil.isMSIE) {
            return new DefaultPasteEventHandler(editor);
        }
        return handler;
    }

    /**
     * Keeps no state of its own, so one instance serves copy, cut and non-IE paste.
     */
    private class Handler implements IClipboardEventHandler {

        @Override
        public boolean handleBefore() {
            editor.activate();
            if (editor.undoRedoHandler != null) {
                editor.undoRedoHandler.snapshot(false);
            }
            return true;
        }

        @Override
        public boolean tryExecuteManually(String htmlToPaste) {
            // Returning false reports that nothing was done manually.
            return false;
        }

        @Override
        public void handleAfter() {
            // The model is updated from the editor first, and then the toolbar refreshes against
            // the new selection.
            editor.copyValueToModel();
            editor.getToolbar().handleSelectionChange();
            editor.activate();
            editor.activate();
        }

        @Override
        public void dispose() {
        }

    }

}
