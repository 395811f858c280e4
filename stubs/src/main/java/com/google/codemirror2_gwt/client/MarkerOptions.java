// Stand-in for the codemirror2-gwt library (com.google.codemirror2_gwt.client), which no registry serves; overlays the CodeMirror JavaScript editor ($wnd.CodeMirror).
package com.google.codemirror2_gwt.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Options of a text mark.
 */
public final class MarkerOptions extends JavaScriptObject {

    protected MarkerOptions() {
    }

    /**
     * @param inclusiveLeft whether text typed at the mark's start goes into it
     * @param inclusiveRight whether text typed at the mark's end goes into it
     * @param readOnly whether the marked text cannot be edited
     * @param className CSS class of the marked text
     */
    public static native MarkerOptions create(boolean inclusiveLeft, boolean inclusiveRight, boolean readOnly, String className) /*-{
        return { inclusiveLeft: inclusiveLeft, inclusiveRight: inclusiveRight, readOnly: readOnly, className: className };
    }-*/;
}
