package com.cydevia.alm.ws.mapping;

import com.cydevia.subterra.base.data.model.IType;

/**
 * A field mapping, which maps transformations between data.
 * 
 */
public interface FieldMapping {

    /**
     * A mapping, which maps to itself
     */
    static FieldMapping EMPTY = new EmptyMapping();

    /**
     * Map one type to another. This ensures, that within an object, all values of this field have
     * the same type. If the value type needs to change, this method needs to be implemented.
     * 
     * @param subterraType
     * @return
     * @throws MappingException
     */
    IType mapIType(IType subterraType) throws MappingException;

    /**
     * Map one value to another value.
     * 
     * @param value
     * @return
     * @throws MappingException
     */
    Object mapValue(Object value) throws MappingException;

    /**
     * Applies the reversed mapping. The new value is mapped to the old value type
     * 
     * @param newValue
     * @param oldValue
     * @return type of the value
     * @throws MappingException
     */
    Object reverseMapping(Object newValue, Object oldValue) throws MappingException;

    /**
     * Returns the rule, which maps a name into another one.
     * 
     * @return
     */
    NameMappingRule getNameMappingRule();
}
