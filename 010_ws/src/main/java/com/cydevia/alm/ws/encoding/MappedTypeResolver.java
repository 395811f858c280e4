package com.cydevia.alm.ws.encoding;

import com.cydevia.subterra.base.data.model.IType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis.encoding.TypeMapping;

/**
 * Primitive implementation of Type Resolver that is used to map Model IType objects to their java.lang.Class
 * domain objects and to AXIS Type Mapping structure.
 * 
 */
public abstract class MappedTypeResolver extends AbstractTypeResolver {

    /**
     * Mapping between IType and java.lang.Class.
     */
    private Map typeClassMap;
    /**
     * Keyed by the same IType instances as typeClassMap; addMapping always fills both together.
     */
    private Map namespaceMap;
    private Class defaultClass;

    /**
     * TypeResolver with no specified java.lang.Class.
     */
    public MappedTypeResolver() {
	this(null);
    }

    /**
     * TypeResolver with given default java.lang.Class, which will be used in case when mapping won't supplied for
     * given IType.
     * 
     * @param defaultClass
     *            - default java.lang.Class
     */
    public MappedTypeResolver(Class defaultClass) {
	this.typeClassMap = new HashMap();
	this.namespaceMap = new HashMap();
	this.defaultClass = defaultClass;
    }

    /**
     * A type without an explicit mapping falls back to defaultClass, which may be null.
     */
    protected Class resolveInternal(IType type) {
	Class result = (Class) typeClassMap.get(type);
	if (result == null)
	    result = this.defaultClass;
	return result;
    }

    protected void addMapping(IType type, String namespace, Class javaType) {
	this.typeClassMap.put(type, javaType);
	this.namespaceMap.put(type, namespace);
    }

    /**
     * Registers every mapped type with Axis. Iteration order follows the HashMap, so registration
     * order is not defined.
     */
    protected void initializeAxisTypeMapping(TypeMapping typeMapping) {
	Iterator iter = typeClassMap.keySet().iterator();
	while (iter.hasNext()) {
	    IType type = (IType) iter.next();
	    Class javaType = resolveClass(type);
	    typeMapping.register(javaType, getTypeQName(type), getSerializerFactory(type), getDeserializerFactory(type));
	}
    }

    protected String getNamespace(IType type) {
	return (String) namespaceMap.get(type);
    }
}
