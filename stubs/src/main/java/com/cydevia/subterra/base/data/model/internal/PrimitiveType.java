// Stand-in for the host's plain field type implementation: the Java class name of the values and an optional subtype.
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.Objects;

public final class PrimitiveType implements IPrimitiveType {

    private final String typeName;
    private final String subtype;

    /** The type of values of the named class, with no subtype. */
    public PrimitiveType(String typeName) {
        this(typeName, null);
    }

    public PrimitiveType(String typeName, String subtype) {
        this.typeName = typeName;
        this.subtype = subtype;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getSubtype() {
        return subtype;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPrimitiveType && typeName.equals(((IPrimitiveType) o).getTypeName())
                && Objects.equals(subtype, ((IPrimitiveType) o).getSubtype());
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }

    @Override
    public String toString() {
        return subtype == null ? typeName : typeName + "[" + subtype + "]";
    }
}
