// Stand-in for the host synchronizer's mapping of a ReqIF attribute to a field.
package com.cydevia.synchronizer.proxy.configuration;

import java.util.Collection;

public class FieldMapping {

    private final String reqIfAttribute;
    private final String cydeviaField;
    private Collection<ValueMapping> valueMappings;

    public FieldMapping(String reqIfAttribute, String cydeviaField) {
        this.reqIfAttribute = reqIfAttribute;
        this.cydeviaField = cydeviaField;
    }

    public String getReqIfAttribute() {
        return reqIfAttribute;
    }

    public String getCydeviaField() {
        return cydeviaField;
    }

    /** The value mappings; null where none are set. */
    public Collection<ValueMapping> getValueMappings() {
        return valueMappings;
    }

    public void setValueMappings(Collection<ValueMapping> valueMappings) {
        this.valueMappings = valueMappings;
    }
}
