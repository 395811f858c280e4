/*
 * Keeps a process-wide list of type resolvers and picks one for a model IType by checking which
 * resolver's typeClass is a supertype of the type's runtime class. findJavaType and getTypeQName
 * both go through findResolver and then ask the chosen resolver. initializeAxisTypeMapping hands
 * one Axis TypeMapping to every registered resolver in registration order. Resolvers must be added
 * through registerITypeResolver before any lookup, since on an empty registry every lookup throws
 * InternalConfigurationException.
 */
package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.ws.InternalConfigurationException;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.ConfigurationException;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.log4j.Logger;

/**
 * Registry that is used to find java.lang.Class domain objects for Model IType.
 * 
 */
public final class CydeviaTypeResolverRegistry
{
    /**
     * Package-visible so other resolvers, such as PrimitiveTypeResolver, log through this same
     * logger.
     */
    static final Logger LOG = Logger.getLogger(CydeviaTypeResolverRegistry.class);

    private static CydeviaTypeResolverRegistry instance;

    /**
     * Creates the single registry lazily; synchronized so two threads calling it first still share
     * one instance.
     */
    public static synchronized CydeviaTypeResolverRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new CydeviaTypeResolverRegistry();
        }

        return instance;
    }

    private Collection resolvers;

    private Map resolverMap;

    private CydeviaTypeResolverRegistry()
    {
        resolvers = new ArrayList(4);
        resolverMap = new HashMap();
    }

    /**
     * Returns java.lang.Class domain object mapped for given IType object.
     * 
     * @param type
     *            - IType object for which mapping should be searched
     * @return java.lang.Class domain object mapped for given IType object.
     */
    public Class findJavaType(IType type)
    {
        AbstractTypeResolver matchingResolver = findResolver(type.getClass());
        return matchingResolver.resolveClass(type);
    }

    public QName getTypeQName(IType type)
    {
        AbstractTypeResolver resolver = findResolver(type.getClass());
        return resolver.getTypeQName(type);
    }

    /**
     * Scans every resolver and keeps the last one whose typeClass accepts typeClass, so when two
     * resolvers match, the one registered later wins; no match throws
     * InternalConfigurationException instead of returning null.
     */
    public AbstractTypeResolver findResolver(Class typeClass)
    {
        AbstractTypeResolver matchingResolver = null;

        for (Iterator iter = resolvers.iterator(); iter.hasNext();)
        {
            AbstractTypeResolver resolver = (AbstractTypeResolver)iter.next();
            if (resolver.typeClass().isAssignableFrom(typeClass))
                matchingResolver = resolver;
        }
        if (matchingResolver == null)
            throw new InternalConfigurationException("No resolver found for IType " + typeClass);
        else
            return matchingResolver;
    }

    /**
     * Registers Resolver implementation.
     * 
     * @param resolver
     */
    public void registerITypeResolver(AbstractTypeResolver resolver)
    {
        LOG.debug("Registered resolver for " + resolver.getClass());
        resolvers.add(resolver);
        resolverMap.put(resolver.typeClass(), resolver);
    }

    public void initializeAxisTypeMapping(TypeMappingRegistry registry) throws ConfigurationException
    {
        TypeMapping mapping = registry.getOrMakeTypeMapping("");

        for (Iterator iter = resolvers.iterator(); iter.hasNext();)
        {
            AbstractTypeResolver resolver = (AbstractTypeResolver)iter.next();
            resolver.initializeAxisTypeMapping(mapping);
        }
    }

    /**
     * Drops only the static reference: the next getInstance builds an empty registry whose
     * resolvers must be registered again, while callers still holding this object keep using it.
     */
    public void reset()
    {
        CydeviaTypeResolverRegistry.instance = null;
    }

}
