/*
 * Condition argument that holds a string and a flag telling whether that string refers to a style.
 * The flag defaults to false.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSConditionArgument implements IsSerializable {

    private boolean isStyle= false;
    private String content;
    
    public void setStyle(boolean isStyle) {
        this.isStyle= isStyle;
    }
    
    public boolean isStyle() {
        return isStyle;
    }

    public void setString(String value) {
        this.content= value;
    }
    
    public String getString() {
        return content;
    }
}
