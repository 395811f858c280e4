/*
 * Publishes test steps under the "TestStep" struct type while passing values through unchanged and
 * keeping the field name. Writing back through this mapping is not supported.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

/**
 * TestStep mapping.
 * 
 */
public class TestStepMapping implements FieldMapping {
    /**
     * Looked up by name once when the class loads and returned for every input type.
     */
    private static final IType resultType = TypeFactory.getInstance().getStructType("TestStep");

    
    public IType mapIType(IType subterraType) throws MappingException {
        return resultType;
    }

    /**
     * Values are not converted; only the declared type changes.
     */
    public Object mapValue(Object newValue) throws MappingException {
        return newValue;
    }

    /**
     * Always throws, so any write-back through this mapping fails.
     */
    public Object reverseMapping(Object newValue, Object oldValue) throws MappingException
    {
        throw new UnsupportedOperationException();
    }

    public NameMappingRule getNameMappingRule() {
        return NameMappingRule.EMPTY;
    }

}
