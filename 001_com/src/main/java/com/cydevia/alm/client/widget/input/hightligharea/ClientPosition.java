/*
 * Holds a line number and a character offset copied from a CodeMirror cursor at construction.
 * Because the values are primitives, later changes to that cursor do not affect this position.
 */
package com.cydevia.alm.client.widget.input.hightligharea;

import com.google.codemirror2_gwt.client.Cursor;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedPosition;

import org.jetbrains.annotations.NotNull;

public class ClientPosition implements SharedPosition {

    private int lineNumber;
    private int position;

    /**
     * Leaves both values at zero; only the cursor constructor fills them.
     */
    private ClientPosition() {
    }

    public ClientPosition(@NotNull Cursor from) {
        lineNumber = from.getLine();
        position = from.getCharacter();
    }

    @Override
    public int lineNumber() {
        return lineNumber;
    }

    @Override
    public int position() {
        return position;
    }
}
