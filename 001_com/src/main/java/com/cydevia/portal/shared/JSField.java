package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A field of a prototype: its id and label.
 */
public class JSField implements IsSerializable {

    private String id;
    private String label;

    // gwt
    public JSField() {
    }

    public JSField(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return id;
    }
}
