/*
 * Embeds a diagram editor web page in a frame and talks to it by calling JavaScript functions on
 * the frame's window, found by the fixed element id diagramFrame. When the page loads, the
 * constructor's handler checks that the required functions exist, then pushes the diagram source
 * and any editor state into the page. DiagramDialog later reads the source, image properties,
 * state and modified flag back. Properties and JSArray wrap plain JavaScript objects and arrays,
 * so string maps can cross between Java and the page.
 */
package com.cydevia.alm.ui.client.diagrams;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Frame;
import com.cydevia.alm.ui.shared.diagrams.DiagramData;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiagramEditor extends Composite {

    public DiagramEditor(JSDiagramEditor editor, final DiagramData diagramData) {
        Frame frame = new Frame(editor.getUrl());
        frame.setStylePrimaryName("cydevia-DiagramFrame");
        IFrameElement iframeElement = IFrameElement.as(frame.getElement());
        // Every native method looks the frame up by this id in the host document, so they rely on
        // this frame being the element that carries it.
        iframeElement.setId("diagramFrame");

        frame.addLoadHandler(new LoadHandler() {
            @Override
            public void onLoad(LoadEvent event) {
                // If any required function is missing, the user is alerted and no data is pushed,
                // which leaves the page empty.
                if (validateLoadedEditor() == true) {
                    setDiagramData(diagramData.getDiagramSource());
                    if (diagramData.getEditorState() != null) {
                        // State is applied after the source, and only when the stored state is not
                        // null.
                        setStateData(toProperties(diagramData.getEditorState()));
                    }
                }
            }
        });

        initWidget(frame);
    }

    /**
     * @return true if the Diagram Editor implements all the required methods
     */
    protected boolean validateLoadedEditor() {
        if (!editorHasRequiredMethods()) {
            JSSharedUtil.alert("Diagram editor is broken (editor page does not implement one of the required methods).");
            return false;
        }

        return true;
    }

    public Map<String, String> getDiagramImageProperties() {
        // Returns the page's image properties as a new HashMap, which DiagramDialog sends with the
        // upload.
        return getDiagramImagePropertiesInternal().getProperties();
    }

    public boolean isModified() {
        // if the function does not exists, we have to assume that the diagram
        // is modified
        if (!editorHasIsModifiedMethod()) {
            return true;
        }

        return isModifiedInternal();
    }

    private native boolean isModifiedInternal() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		return editor.isModified();
    }-*/;

    /**
     * Returns true only when all six functions exist on the page's window.
     */
    private native boolean editorHasRequiredMethods() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;

		return editor.getDiagramData
		&& editor.getDiagramImageProperties
		&& editor.setDiagramData
		&& editor.supportsStateData
		&& editor.getStateData
		&& editor.setStateData
		&& true;
    }-*/;

    private native boolean editorHasIsModifiedMethod() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;

		return editor.isModified && true;
    }-*/;

    private native void setDiagramData(String data) /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		editor.setDiagramData(data);
    }-*/;

    public native String getDiagramData() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		return editor.getDiagramData();
    }-*/;

    private native Properties getDiagramImagePropertiesInternal() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		return editor.getDiagramImageProperties();
    }-*/;

    private native boolean supportsStateData() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		return editor.supportsStateData();
    }-*/;

    private native void setStateData(Properties stateData) /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		return editor.setStateData(stateData);
    }-*/;

    /**
     * Returns null when the page reports no state; otherwise it copies the page's object into a
     * Java map.
     */
    public LinkedHashMap<String, String> getStateData() {
        Properties properties = getStateDataInternal();
        if (properties != null) {
            return toMap(properties);
        }

        return null;
    }

    private native Properties getStateDataInternal() /*-{
		var editor = $doc.getElementById("diagramFrame").contentWindow;
		return editor.getStateData();
    }-*/;

    /**
     * Treats a plain JavaScript object as a string map; getProperties walks its keys with for-in,
     * which also visits inherited enumerable properties.
     */
    public static final class Properties extends JavaScriptObject {
        protected Properties() {
        }

        public static Properties newProperties() {
            // Creates an empty JavaScript object and views it as Properties.
            return JavaScriptObject.createObject().cast();
        }

        public Map<String, String> getProperties() {
            Map<String, String> values = new HashMap<String, String>();
            JSArray<String> keys = getKeys();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.get(i);
                values.put(key, getValue(key));
            }

            return values;
        }

        public native void setValue(String key, String val) /*-{
	        this[key] = val;
        }-*/;

        private native JSArray<String> getKeys() /*-{
	        var keys = []
	        for ( var key in this) {
		        keys.push(key);
	        }

	        return keys;
        }-*/;

        private native String getValue(String key) /*-{
	        return this[key];
        }-*/;
    }

    /**
     * Read-only view of a JavaScript array, used to walk the keys of Properties.
     */
    public final static class JSArray<T> extends JavaScriptObject {
        protected JSArray() {
        }

        public final native int length() /*-{
	        return this.length;
        }-*/;

        public final native T get(int i) /*-{
	        return this[i];
        }-*/;
    }

    /**
     * Copies each map entry into a fresh JavaScript object, as a property of the same name.
     */
    private Properties toProperties(Map<String, String> map) {
        Properties props = Properties.newProperties();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            props.setValue(entry.getKey(), entry.getValue());
        }

        return props;
    }

    private LinkedHashMap<String, String> toMap(Properties properties) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // Key order follows the HashMap from getProperties, not the page's key order.
        map.putAll(properties.getProperties());

        return map;
    }
}
