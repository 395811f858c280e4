// Stand-in for the host's type of fields holding structures of a structure type.
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

public class StructType implements IStructType, IType {

    private final String structTypeId;

    public StructType(String structTypeId) {
        this.structTypeId = structTypeId;
    }

    @Override
    public String getStructTypeId() {
        return structTypeId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IStructType && structTypeId.equals(((IStructType) o).getStructTypeId());
    }

    @Override
    public int hashCode() {
        return structTypeId.hashCode();
    }
}
