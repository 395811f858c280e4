// Stand-in for the codemirror2-gwt library (com.google.codemirror2_gwt.client), which no registry serves; overlays the CodeMirror JavaScript editor ($wnd.CodeMirror).
package com.google.codemirror2_gwt.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Position in a CodeMirror document: line and character, both from 0.
 */
public final class Cursor extends JavaScriptObject {

    protected Cursor() {
    }

    public static native Cursor makeCursor(int line, int character) /*-{
        return { line: line, ch: character };
    }-*/;

    public native int getLine() /*-{
        return this.line;
    }-*/;

    public native int getCharacter() /*-{
        return this.ch;
    }-*/;
}
