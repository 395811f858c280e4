package com.cydevia.alm.ws.encoding.enumerations;

/**
 * Enumeration option as sent over the web service: only its id. The bean deserializer needs the
 * no-argument constructor and the setter.
 */
public class EnumOptionId {

    private String id;

    public EnumOptionId() {
    }

    /**
     * For building on the server side. The deserializer uses the empty constructor and setId.
     */
    public EnumOptionId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
