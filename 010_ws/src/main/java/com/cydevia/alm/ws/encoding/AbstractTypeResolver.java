package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.ws.InternalConfigurationException;
import com.cydevia.subterra.base.data.model.IType;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.TypeMapping;
import org.apache.log4j.Logger;

/**
 * Base class for the resolvers that map ITypes to java classes, XML QNames and AXIS serializer
 * factories.
 */
public abstract class AbstractTypeResolver {
    
    private static final Logger LOG = Logger.getLogger(AbstractTypeResolver.class);

    /**
     * The purpose of this class is to resolve java (code) types from ITypes.
     * 
     * @return The class that defines the java type of ITypes the resolver is able to resolve.
     */
    public abstract Class typeClass();

    /**
     * <code>
     * Class resolveInternal(IType type)</code>
     * 
     * resolveInternal is currently the only method to override for new Resolvers. It is called with
     * a certain IType and is supposed to return the according java type.
     * 
     * @see PrimitiveTypeResolver#resolveInternal(IType)
     * 
     * @param type
     */
    protected abstract Class resolveInternal(IType type);
    
    /**
     * Sets up the basic ITypeResolver act. This method should not be overwritten by new
     * implementations. resolveClass will check for types, call resolveInternal, check
     * for null and return the result.
     * 
     * @param type
     * @return The java type mapped to <code>type</code>.
     */
    public Class resolveClass(IType type) {

        // Only checked when assertions are enabled; otherwise resolveInternal gets a type of the
        // wrong class unchecked.
        assert typeClass().isAssignableFrom(type.getClass()) : "Internal Error: Can't resolve ITypes of type " + type.getClass() + ". Allowed type: "
            + typeClass();

        Class result = resolveInternal(type);

        // A null from resolveInternal is turned into an InternalConfigurationException and is
        // never returned to callers.
        if (result == null) {
            throw new InternalConfigurationException("Failed to resolve java type from " + type);
        }
        LOG.debug(type + " resolves to " + result);
        return result;
    }

    /**
     * Returns the name of the xml schema type. Usually something like CydeviaRef etc. For
     * container type names do not have to be unique.
     * 
     * @param type
     *            The type to produce the name for. It can be assumed that <code>
     *                type instanceof resolver.getTypeClass()</code>
     *            which means for example a StructClassResolver is responsible for a StructType. The
     *            resolver can therefore safely cast the type to StructType.
     * @return The name for <code>type</code>
     */
    protected abstract String getName(IType type);

    /**
     * Creates the QName for a given IType. It will use <code>getNamespace</code> to get the
     * namespace of the result.
     * 
     * @param type
     * @return The QName for <code>type</code>
     */
    public QName getTypeQName(IType type) {
        // Namespace and name must both be non-null; either missing throws
        // InternalConfigurationException instead of building a partial QName.
        String namespace = getNamespace(type);
        if (namespace == null) {
            throw new InternalConfigurationException("No namespace found for " + type);
        }
        String name = getName(type);
        if (name == null) {
            throw new InternalConfigurationException("No name found for " + type);
        }
        return new QName(namespace, name);
    }

    /**
     * @param type
     * @return The namespace for <code>type</code>
     */
    protected abstract String getNamespace(IType type);

    /**
     * <code>
     * SerializerFactory getSerializerFactory(IType type)</code>
     * 
     * Returns a serializer factory for a given IType.
     * 
     * @param type
     * @return The SerializerFactory for <code>type</code>
     */
    protected abstract SerializerFactory getSerializerFactory(IType type);

    /**
     * <code>
     *  DeserializerFactory getDeserializerFactory(IType type)</code>
     * 
     * Returns a deserializer factory for a given IType.
     * 
     * @param type
     * @return The DeserializerFactory for <code>type</code>
     */
    protected abstract DeserializerFactory getDeserializerFactory(IType type);

    /**
     * Subclasses add their mappings to the given AXIS TypeMapping.
     */
    protected abstract void initializeAxisTypeMapping(TypeMapping typeMapping);

}
