package com.cydevia.alm.ws.encoding.customfields;

/**
 * Custom field definition whose values are options of an enumeration; it also names the
 * enumeration.
 */
public class EnumCustomFieldType extends CustomFieldType {

    private String enumId;

    /**
     * There is no no-argument constructor and no setter, so enumId is fixed at creation.
     */
    public EnumCustomFieldType(String enumId) {
        this.enumId = enumId;
    }

    public String getEnumId() {
        return enumId;
    }
}
