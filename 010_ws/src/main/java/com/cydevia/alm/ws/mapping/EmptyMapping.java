/*
 * Identity mapping: types, values and names pass through unchanged, and reverseMapping returns the
 * incoming value without consulting the old one, so unregistered plain fields keep their internal
 * form.
 */
package com.cydevia.alm.ws.mapping;

import com.cydevia.subterra.base.data.model.IType;

/**
 * An Empty Field Mapping class.
 * 
 */
public class EmptyMapping implements FieldMapping {
    EmptyMapping() {
        //empty constructor
    }
    
    public IType mapIType(IType subterraType) throws MappingException {
        return subterraType;
    }

    public Object mapValue(Object value) {
        return value;
    }

    public NameMappingRule getNameMappingRule() {
        return NameMappingRule.EMPTY;
    }

    public Object reverseMapping(Object newValue, Object oldValue) throws MappingException {
        return newValue;
    }

}
