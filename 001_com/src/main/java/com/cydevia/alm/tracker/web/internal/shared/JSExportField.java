/*
 * Describes one exportable column by id and display name, with flags for removability and
 * read-only state and an optional lossy-warning message.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSExportField implements IsSerializable {
    
    public String id;
    public String name;
    public boolean isRemovable = true;
    public boolean isReadOnly = false;
    public boolean isAlwaysReadOnly = false;
    public String lossyWarningMessage;

    public JSExportField(){}

    public JSExportField(String id, String name) {
        super();
        this.id = id;
        this.name = name;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on id, and name and flags are ignored, so a null id throws
        // NullPointerException.
        JSExportField other = (JSExportField) obj;
        return id.equals(other.id);
    }

    @Override
    public String toString() {
        return id;
    }    
}
