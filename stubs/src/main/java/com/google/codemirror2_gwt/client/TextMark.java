// Stand-in for the codemirror2-gwt library (com.google.codemirror2_gwt.client), which no registry serves; overlays the CodeMirror JavaScript editor ($wnd.CodeMirror).
package com.google.codemirror2_gwt.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Marked range of text in a CodeMirror document.
 */
public final class TextMark extends JavaScriptObject {

    protected TextMark() {
    }

    /**
     * Where the mark is now, or null when its text was deleted.
     */
    public native Interval find() /*-{
        var range = this.find();
        return range ? range : null;
    }-*/;

    public native void remove() /*-{
        this.clear();
    }-*/;
}
