/*
 * Serializable tree node that pairs a work item with its child nodes and a disabled flag. The
 * constructor starts children as an empty list, so a new node can take children straight away.
 */
package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.util.ArrayList;

public class DocumentNode implements IsSerializable{
    public JSWorkItem wi;
    public ArrayList<DocumentNode> children;

    public boolean disabled;

    public DocumentNode(){
        children = new ArrayList<DocumentNode>();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
