// Stand-in for the codemirror2-gwt library (com.google.codemirror2_gwt.client), which no registry serves; overlays the CodeMirror JavaScript editor ($wnd.CodeMirror).
package com.google.codemirror2_gwt.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Range of a CodeMirror document from one position to another.
 */
public final class Interval extends JavaScriptObject {

    protected Interval() {
    }

    public native Cursor getFrom() /*-{
        return this.from;
    }-*/;

    public native Cursor getTo() /*-{
        return this.to;
    }-*/;
}
