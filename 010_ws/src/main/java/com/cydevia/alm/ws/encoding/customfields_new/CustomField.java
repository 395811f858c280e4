package com.cydevia.alm.ws.encoding.customfields_new;

import com.cydevia.subterra.base.data.model.IType;

/**
 * Custom field value read from or written to the web service, with the type its value was mapped
 * with.
 */
public class CustomField {

    /**
     * Immutable. value may be of any class; type records how it was mapped.
     */
    private final String key;
    private final Object value;
    private final IType type;

    public CustomField(String key, Object value, IType type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public IType getType() {
        return type;
    }
}
