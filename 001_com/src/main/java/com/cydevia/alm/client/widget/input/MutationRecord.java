/*
 * JSNI overlay giving typed, read-only access to the fields of a browser MutationRecord. It is
 * used for the records delivered to DomMutationHandler callbacks and those returned by
 * JsMutationObserver.takeRecords. Each accessor returns the matching JavaScript property
 * unchanged.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MutationRecord extends JavaScriptObject {

    protected MutationRecord() {
    }

    /**
     * One of "attributes", "characterData" or "childList". It decides which of the other fields
     * carry data.
     */
    @NotNull
    public final native String type()
    /*-{
        return this.type;
    }-*/;

    @NotNull
    public final native Node target()
    /*-{
        return this.target;
    }-*/;

    /**
     * Empty for records that are not childList, rather than null.
     */
    @NotNull
    public final native NodeList<Node> addedNodes()
    /*-{
        return this.addedNodes;
    }-*/;

    @NotNull
    public final native NodeList<Node> removedNodes()
    /*-{
        return this.removedNodes;
    }-*/;

    @Nullable
    public final native Node previousSibling()
    /*-{
        return this.previousSibling;
    }-*/;

    @Nullable
    public final native Node nextSibling()
    /*-{
        return this.nextSibling;
    }-*/;

    /**
     * Set only for attribute records. It is null for the other types.
     */
    @Nullable
    public final native String attributeName()
    /*-{
        return this.attributeName;
    }-*/;

    @Nullable
    public final native String attributeNamespace()
    /*-{
        return this.attributeNamespace;
    }-*/;

    /**
     * Stays null for observers started by JsMutationObserver.observe, which does not ask the
     * browser to keep old values.
     */
    @Nullable
    public final native String oldValue()
    /*-{
        return this.oldValue;
    }-*/;

}
