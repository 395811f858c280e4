// Stand-in for the host synchronizer's type of a field: its type name and whether it holds several values.
package com.cydevia.synchronizer.mapping;

public class FieldType {

    private final String typeName;
    private final boolean multi;

    public FieldType(String typeName, boolean multi) {
        this.typeName = typeName;
        this.multi = multi;
    }

    public String getTypeName() {
        return typeName;
    }

    /** Whether the field holds several values. */
    public boolean isMulti() {
        return multi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldType && ((FieldType) o).typeName.equals(typeName) && ((FieldType) o).multi == multi;
    }

    @Override
    public int hashCode() {
        return typeName.hashCode() * 2 + (multi ? 1 : 0);
    }
}
