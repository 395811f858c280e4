/*
 * Undo/redo state holding a deep clone of the editor body and the cursor position taken at
 * construction; apply rewrites the live body from the clone's HTML and restores the cursor,
 * identically for undo and redo.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.BodyElement;

public class TextState implements RichTextUndoRedoHandler.State {
    protected final JSRichTextEditor editor;
    protected final RichTextCursorState cursorState;
    protected final BodyElement clone;
    
    public TextState(JSRichTextEditor editor) {
        this.editor = editor;
        this.clone = (BodyElement)getBody().cloneNode(true);
        this.cursorState = new RichTextCursorStateImpl(editor);
    }

    protected BodyElement getBody() {
        return editor.getDocument().getBody();
    }
    
    @Override
    public void prepareBeforeApply(boolean redo) {
        
    }

    @Override
    public void apply(boolean redo) {
        getBody().setInnerHTML(this.clone.getInnerHTML());
        this.cursorState.restore();
    }
}
