// Stand-in for the host's type of a field referring to objects of a prototype (e.g. "User").
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IReferenceType;

import java.util.Objects;

public class ReferenceType implements IReferenceType {

    private final String prototype;

    public ReferenceType(String prototype) {
        this.prototype = prototype;
    }

    @Override
    public String getPrototype() {
        return prototype;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReferenceType && Objects.equals(prototype, ((ReferenceType) o).prototype);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(prototype);
    }

    @Override
    public String toString() {
        return "reference[" + prototype + "]";
    }
}
