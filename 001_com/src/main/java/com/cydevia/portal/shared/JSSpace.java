package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A space of a project: its label and path (null for the default space).
 */
public class JSSpace implements IsSerializable {

    private String label;
    private String path;

    // gwt
    public JSSpace() {
    }

    /**
     * Both values are fixed after construction; the path stays null for the default space.
     */
    public JSSpace(String label, String path) {
        this.label = label;
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }
}
