// Stand-in for the codemirror2-gwt library (com.google.codemirror2_gwt.client), which no registry serves; overlays the CodeMirror JavaScript editor ($wnd.CodeMirror).
package com.google.codemirror2_gwt.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Command;

/**
 * A CodeMirror editor instance.
 */
public final class CodeMirrorWrapper extends JavaScriptObject {

    protected CodeMirrorWrapper() {
    }

    /**
     * Creates an editor inside the element.
     */
    public static native CodeMirrorWrapper createEditor(Element element, CodeMirrorConfig config) /*-{
        return $wnd.CodeMirror(element, config);
    }-*/;

    /**
     * Icon the feature hints show.
     */
    public static native void setFeatureIconURL(String url) /*-{
        $wnd.CodeMirror.featureIconURL = url;
    }-*/;

    /**
     * Adds a name the feature hints offer.
     */
    public static native void registerFeatureName(String name) /*-{
        $wnd.CodeMirror.featureNames = $wnd.CodeMirror.featureNames || [];
        if ($wnd.CodeMirror.featureNames.indexOf(name) < 0) {
            $wnd.CodeMirror.featureNames.push(name);
        }
    }-*/;

    public native String getValue() /*-{
        return this.getValue();
    }-*/;

    public native void setValue(String value) /*-{
        this.setValue(value);
    }-*/;

    public native void refresh() /*-{
        this.refresh();
    }-*/;

    public native void focus() /*-{
        this.focus();
    }-*/;

    public native int getLineCount() /*-{
        return this.lineCount();
    }-*/;

    public native String getRange(Cursor from, Cursor to) /*-{
        return this.getRange(from, to);
    }-*/;

    public native Element getWrapperElement() /*-{
        return this.getWrapperElement();
    }-*/;

    public native Element getScrollerElement() /*-{
        return this.getScrollerElement();
    }-*/;

    /**
     * Sets width and height (CSS values); null leaves one unchanged.
     */
    public native void setSize(String width, String height) /*-{
        this.setSize(width, height);
    }-*/;

    public native TextMark markText(Cursor from, Cursor to, MarkerOptions options) /*-{
        return this.markText(from, to, options);
    }-*/;

    /**
     * Runs the command when the key (e.g. "Esc") is pressed in the editor.
     */
    public native void addShortcut(String key, Command command) /*-{
        var keys = {};
        keys[key] = function(cm) {
            command.@com.google.gwt.user.client.Command::execute()();
        };
        this.addKeyMap(keys);
    }-*/;
}
