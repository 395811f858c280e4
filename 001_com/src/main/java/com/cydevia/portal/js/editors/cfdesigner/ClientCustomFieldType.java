package com.cydevia.portal.js.editors.cfdesigner;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A type a custom field can have: its display name and its type id.
 */
public class ClientCustomFieldType implements IsSerializable {

    private String name;
    private String type;

    // gwt
    public ClientCustomFieldType() {
    }

    /**
     * Both values are fixed after construction; the no-argument constructor is for GWT
     * serialization.
     */
    public ClientCustomFieldType(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
