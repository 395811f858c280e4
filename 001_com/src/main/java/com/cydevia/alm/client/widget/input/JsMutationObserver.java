/*
 * JSNI overlay for the browser MutationObserver. create wraps a DomMutationHandler as the
 * callback, which receives each batch of records as a JsArray. observe watches attribute,
 * child-list and text changes across the whole subtree of the given element. Check
 * isMutationObserverSupported before calling create, since create calls $wnd.MutationObserver
 * directly.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.widget.input.DomMutationHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsMutationObserver extends JavaScriptObject {

    /**
     * Overlay types need a protected empty constructor. Instances are obtained only through
     * create.
     */
    protected JsMutationObserver() {
    }

    @NotNull
    public static native JsMutationObserver create(@NotNull DomMutationHandler callback)
    /*-{
        return new $wnd.MutationObserver(function(records, observer) {
                callback.@com.cydevia.alm.shared.widget.input.DomMutationHandler::onChange(Lcom/google/gwt/core/client/JsArray;)(records);
        });
    }-*/;

    public static native boolean isMutationObserverSupported()
    /*-{
        return typeof $wnd.MutationObserver === 'function';
    }-*/;

    /**
     * No old values are requested, so the oldValue field of the records stays null.
     */
    public final native void observe(@NotNull final Element doc)
    /*-{
        this.observe(doc, { "attributes": true, "childList": true, "subtree": true, "characterData": true });
    }-*/;

    public final native void disconnect()
    /*-{
        this.disconnect();
    }-*/;

    /**
     * Returns and removes records that are queued but not yet passed to the callback. An empty
     * array is truthy and is returned as is, so null comes back only for a falsy result.
     */
    @Nullable
    public final native JsArray<MutationRecord> takeRecords()
    /*-{
        return this.takeRecords() || null;
    }-*/;

}
