// Stand-in for the codemirror2-gwt library (com.google.codemirror2_gwt.client), which no registry serves; overlays the CodeMirror JavaScript editor ($wnd.CodeMirror).
package com.google.codemirror2_gwt.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Options object passed to CodeMirror when an editor is created.
 */
public final class CodeMirrorConfig extends JavaScriptObject {

    protected CodeMirrorConfig() {
    }

    public static native CodeMirrorConfig makeBuilder() /*-{
        return {};
    }-*/;

    /**
     * Options for XML with tag completion hints for the extra tags, given as a JSON object that
     * maps tag names to their attributes and children.
     */
    public static CodeMirrorConfig makeBuilderForXMLHint(String extraTags) {
        CodeMirrorConfig config = makeBuilder();
        config.setMode("xml");
        config.setHintOptions(extraTags);
        return config;
    }

    private native void setHintOptions(String tags) /*-{
        this.hintOptions = { schemaInfo: JSON.parse(tags) };
        this.extraKeys = this.extraKeys || {};
        this.extraKeys["Ctrl-Space"] = "autocomplete";
    }-*/;

    public native CodeMirrorConfig setMode(String mode) /*-{
        this.mode = mode;
        return this;
    }-*/;

    public native CodeMirrorConfig setShowLineNumbers(boolean show) /*-{
        this.lineNumbers = show;
        return this;
    }-*/;

    public native CodeMirrorConfig setMatchBrackets(boolean match) /*-{
        this.matchBrackets = match;
        return this;
    }-*/;

    public native CodeMirrorConfig setStyleActiveLine(boolean style) /*-{
        this.styleActiveLine = style;
        return this;
    }-*/;

    public native CodeMirrorConfig setSmartIndent(boolean smartIndent) /*-{
        this.smartIndent = smartIndent;
        return this;
    }-*/;

    public native CodeMirrorConfig setLineWrapping(boolean lineWrapping) /*-{
        this.lineWrapping = lineWrapping;
        return this;
    }-*/;

    public native CodeMirrorConfig setAutoCloseBrackets(boolean autoClose) /*-{
        this.autoCloseBrackets = autoClose;
        return this;
    }-*/;

    public native CodeMirrorConfig setReadOnly(boolean readOnly) /*-{
        this.readOnly = readOnly;
        return this;
    }-*/;

    /**
     * Binds a key (e.g. "Ctrl-Space") to a CodeMirror command (e.g. "autocomplete").
     */
    public native CodeMirrorConfig addExtraKey(String key, String command) /*-{
        this.extraKeys = this.extraKeys || {};
        this.extraKeys[key] = command;
        return this;
    }-*/;
}
