/*
 * Exposes the fields of an IStructType to the web-service encoding layer through IObjectAccessor.
 * Field names and field types come from the struct type's keys, while field values are read from
 * an IStructure passed in as the parent. It reports no XML attributes and no custom fields, and
 * values pass through prepareValue unchanged. The accessor keeps only the struct type, so one
 * instance can serve any number of structures of that type.
 */
package com.cydevia.alm.ws.encoding.struct;

import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.axis.encoding.SerializationContext;

/**
 * Default struct type accessor
 *
 */
public class StructTypeAccessor implements IObjectAccessor {

    /** Struct type */
    private IStructType structType;

    /**
     * Default constructor
     * @param structType structure type
     */
    public StructTypeAccessor(IStructType structType) {
        this.structType = structType;
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getAttributeNames()
     */
    public String[] getAttributeNames() {
        // No fields are exposed as XML attributes, so the name, type and value arrays all stay
        // aligned at length zero.
        return new String[0];
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getAttributeTypes()
     */
    public Class<?>[] getAttributeTypes() {
        return new Class[0];
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getAttributeValues(java.lang.Object)
     */
    public Object[] getAttributeValues(Object value) {
        return new Object[0];
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getFieldType(java.lang.String)
     */
    public IType getFieldType(String key) {
        // Field types come from the struct type itself, not from the structure being read.
        return structType.getKeyType(key);
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getFieldValue(java.lang.String, java.lang.Object)
     */
    public Object getFieldValue(String key, Object parent) {
        // The parent must be an IStructure; any other object makes the cast throw
        // ClassCastException.
        return ((IStructure) parent).getValue(key);
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getKeyNames()
     */
    public Collection<String> getKeyNames() {
        // Copies the type's key names into a new ArrayList, so changes to the returned collection
        // do not reach the struct type.
        Collection<String> keyNames = new ArrayList<String>(structType.getKeyNames());
        return keyNames;
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#prepareValue(java.lang.Object, org.apache.axis.encoding.SerializationContext)
     */
    public Object prepareValue(Object value, SerializationContext context) {
        // Struct values need no conversion before serialization.
        return value;
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#allowsCustomFields()
     */
    public boolean allowsCustomFields() {
        // Custom fields are never allowed, so both custom-field methods below throw
        // UnsupportedOperationException.
        return false;
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getCustomFieldNames(java.lang.Object)
     */
    public Collection<String> getCustomFieldNames(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.cydevia.alm.ws.encoding.IObjectAccessor#getCustomFieldType(java.lang.Object, java.lang.String)
     */
    public IType getCustomFieldType(Object object, String key) {
        throw new UnsupportedOperationException();
    }

}
