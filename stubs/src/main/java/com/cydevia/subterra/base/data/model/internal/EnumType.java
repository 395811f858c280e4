// Stand-in for the host's type of a field holding an option of an enumeration.
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IEnumType;

import java.util.Objects;

public class EnumType implements IEnumType {

    private final String enumerationId;

    public EnumType(String enumerationId) {
        this.enumerationId = enumerationId;
    }

    @Override
    public String getEnumerationId() {
        return enumerationId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnumType && Objects.equals(enumerationId, ((EnumType) o).enumerationId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(enumerationId);
    }
}
