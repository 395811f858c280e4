/*
 * Overlay type that reads the resourceURI and label properties directly from a JavaScript object
 * through JSNI.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.client.JavaScriptObject;

public class OslcResultData extends JavaScriptObject {
    protected OslcResultData() {
    }

    public final native String getResourceURI()/*-{
        return this.resourceURI;
    }-*/;

    public final native String getLabel()/*-{
        return this.label;
    }-*/;
}
