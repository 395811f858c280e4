package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A kind of user licence: id and label.
 */
public class JSUserLicense implements IsSerializable {

    /**
     * Set only through the constructor; the no-argument one is for GWT serialization.
     */
    private String id;
    private String label;

    // gwt
    public JSUserLicense() {
    }

    public JSUserLicense(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
