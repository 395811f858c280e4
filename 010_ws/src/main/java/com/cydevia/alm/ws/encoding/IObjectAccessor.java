package com.cydevia.alm.ws.encoding;

import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;

import org.apache.axis.encoding.SerializationContext;

/**
 * This interface is used to abstract fields and attributes when moving through
 * an objects model.
 * 
 */
public interface IObjectAccessor
{

    /**
     * Returns attribute values in the order defined by the names from @see{getAttributeNames}.
     * 
     * @param object
     *            model object to get the attributes from.
     * @return an array of values in the order defined in @see{getAttributeNames}
     */
    public Object[] getAttributeValues(Object object);

    /**
     * Returns names of the attributes that will be serialized.
     * 
     * @return array of attribute names
     */
    public String[] getAttributeNames();

    /**
     * Returns attribute types in the order defined by @see{getAttributeNames}.
     * 
     * @return an array of attribute types which correspond to the attributes
     *         returned by the @see{getAttributeNames} and @see{getAttributeValues}.
     */
    public Class<?>[] getAttributeTypes();

    /**
     * Returns a field type for given field name.
     * 
     * @param fieldPath
     *            path through the object graph, something like this:
     *            "project.projectGroup.id"
     * @return a field type that correspond to given path.
     */
    public IType getFieldType(String fieldPath);

    /**
     * Returns field value for given field name.
     * 
     * @param fieldPath
     *            path through the object graph, something like this:
     *            "project.projectGroup.id"
     * @param object
     *            receiver object
     * @return a field value that correspond to given path.
     */
    public Object getFieldValue(String fieldPath, Object object);

    /**
     * This method return names defined for keys in this encoding.
     * 
     * @return a collection of key names.
     */
    public Collection<String> getKeyNames();

    /**
     * Takes a result of getFieldValue call and converts it to something that
     * can be easily serialized.
     * 
     * @param value
     *            value as returned by {@link #getFieldValue}
     * @param context
     *            current serialization context.
     * @return a value that shall be used by the serialization algorithm.
     */
    public Object prepareValue(Object value, SerializationContext context);

    /**
     * This method describes if current redirection allows to have custom fields at runtime. In a case
     * where there are such a possibility, you should override following methods:
     * <ul>
     * <li>@see{getFieldType}</li>
     * <li>@see{getFieldValue}</li>
     * </ul>
     * 
     * @return true if custom fields are allowed
     */
    public boolean allowsCustomFields();

    /**
     * @param object
     *            object whose custom field names are requested
     * 
     * @return a collection of custom field names
     */
    public Collection<String> getCustomFieldNames(Object object);

    /**
     * Return a type of custom field
     * 
     * @param object
     *            object
     * @param name
     *            field name (ID)
     * 
     * @return Field type
     */
    public IType getCustomFieldType(Object object, String name);
}
