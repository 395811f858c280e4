package com.cydevia.alm.ws.client.types.tracker;

/**
 * Id of an enumeration option, as the web services send it.
 */
public class EnumOptionId implements java.io.Serializable {

    /**
     * A bare option id, as the work item fields hold it and as getEnumOptionWithKey takes it.
     */
    private String id;

    public EnumOptionId() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
