// Stand-in for the host synchronizer's definition of a field of an item type.
package com.cydevia.synchronizer.model;

public class FieldDefinition {

    private final String key;
    private final String label;
    private final String type;
    private final boolean multiValued;
    private final boolean readOnly;

    public FieldDefinition(String key, String label, String type, boolean multiValued, boolean readOnly) {
        this.key = key;
        this.label = label;
        this.type = type;
        this.multiValued = multiValued;
        this.readOnly = readOnly;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    /** The name of the field's type. */
    public String getType() {
        return type;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
