// Stand-in for the host's list value of a persistent object's list field whose items can be wrapped on reading.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;

public class ModelTypedList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /** Turns a stored item value into the value the list hands out. */
    public interface ValueWrapper {
        Object wrap(IPObject pobject, IType targetType, Object value);
    }

    private transient ValueWrapper valueWrapper;

    public void setValueWrapper(ValueWrapper valueWrapper) {
        this.valueWrapper = valueWrapper;
    }

    public ValueWrapper getValueWrapper() {
        return valueWrapper;
    }
}
