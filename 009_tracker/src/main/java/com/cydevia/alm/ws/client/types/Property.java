package com.cydevia.alm.ws.client.types;

/**
 * Key and value of a property, as the web services send it.
 */
public class Property implements java.io.Serializable {

    /**
     * The bean mapping reads and writes these by their property names key and value.
     */
    private String key;
    private String value;

    public Property() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
