/*
 * Maps primitive model types to Java classes, XML type names and Axis serializer and deserializer
 * factories. The constructor registers eleven Java classes; for each, both factories are built by
 * reflection through a public (Class, QName) constructor and kept in maps keyed by the
 * IPrimitiveType that TypeFactory returns for the class. initializeAxisTypeMapping stores the Axis
 * TypeMapping and registers every mapped type in it; getTypeQName falls back to that stored
 * mapping for types without a registered name, so it must run before such lookups. The registry
 * selects this resolver for any type whose class implements IPrimitiveType.
 */
package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.alm.ws.InternalConfigurationException;
import com.cydevia.alm.ws.encoding.currency.CurrencyDeserializerFactory;
import com.cydevia.alm.ws.encoding.currency.CurrencySerializerFactory;
import com.cydevia.alm.ws.encoding.dateonly.DateOnlyDeserializerFactory;
import com.cydevia.alm.ws.encoding.dateonly.DateOnlySerializerFactory;
import com.cydevia.alm.ws.encoding.duration.DurationTimeDeserializerFactory;
import com.cydevia.alm.ws.encoding.enumerations.EnumOptionId;
import com.cydevia.alm.ws.encoding.enumerations.PriorityOptionId;
import com.cydevia.alm.ws.encoding.location.LocationDeserializerFactory;
import com.cydevia.alm.ws.encoding.location.LocationSerializerFactory;
import com.cydevia.alm.ws.encoding.planStatistics.PlanStatisticsDeserializerFactory;
import com.cydevia.alm.ws.encoding.planStatistics.PlanStatisticsSerializerFactory;
import com.cydevia.alm.ws.encoding.subterrauri.SubterraUriDeserializerFactory;
import com.cydevia.alm.ws.encoding.text.TextDeserializerFactory;
import com.cydevia.alm.ws.encoding.text.TextSerializerFactory;
import com.cydevia.alm.ws.encoding.timeonly.TimeOnlyDeserializerFactory;
import com.cydevia.alm.ws.encoding.timeonly.TimeOnlySerializerFactory;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.rt.communication.connection.links.RtLinkData;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;

/**
 * Type Resolver implementation for types IPrimitiveType.
 * 
 */
public class PrimitiveTypeResolver extends MappedTypeResolver
{
    /**
     * Source of the IPrimitiveType objects used as keys in every map here.
     */
    private TypeFactory typeFactory;

    /**
     * Local XML type name per registered type; the namespace is kept by the superclass.
     */
    private Map nameMap;

    /**
     * Serializer and deserializer factories per registered type, filled only through addEncoding.
     */
    private Map serMap;

    private Map deserMap;

    /**
     * Constructor signature every factory class must offer publicly, (Class javaType, QName
     * xmlType), matching the factories in this package.
     */
    private Class[] parameters;

    /**
     * Set only by initializeAxisTypeMapping; getTypeQName reads it for types missing from nameMap.
     */
    private TypeMapping typeMapping;

    /**
     * Constructor that registers the mappings of primitive types to their XML type names and
     * serializer and deserializer factories.
     */
    public PrimitiveTypeResolver()
    {

        // The factory, maps and parameter array are set up before the addMapping calls below,
        // which use all of them.
        this.typeFactory = TypeFactory.getInstance();
        this.nameMap = new HashMap();
        this.serMap = new HashMap();
        this.deserMap = new HashMap();
        this.parameters = new Class[] { Class.class, QName.class };

        // Each call ties a Java class to a namespace and local name; for example Text becomes
        // QName(COMMON_NAMESPACE, "Text") with TextSerializerFactory and TextDeserializerFactory,
        // while DateOnly and TimeOnly use the XML Schema namespace with date and time.
        this.addMapping(SubterraURI.class, EncodingConstants.COMMON_NAMESPACE, "SubterraURI", StringExtensionSerializerFactory.class,
                SubterraUriDeserializerFactory.class);
        this.addMapping(Text.class, EncodingConstants.COMMON_NAMESPACE, "Text", TextSerializerFactory.class, TextDeserializerFactory.class);
        this.addMapping(DateOnly.class, "http://www.w3.org/2001/XMLSchema", "date", DateOnlySerializerFactory.class, DateOnlyDeserializerFactory.class);
        this.addMapping(DurationTime.class, EncodingConstants.COMMON_NAMESPACE, "duration", StringExtensionSerializerFactory.class,
                DurationTimeDeserializerFactory.class);
        this.addMapping(EnumOptionId.class, EncodingConstants.TRACKER_NAMESPACE, "EnumOptionId", CustomizableBeanSerializerFactory.class,
                BeanDeserializerFactory.class);
        this.addMapping(PriorityOptionId.class, EncodingConstants.TRACKER_NAMESPACE, "PriorityOptionId", CustomizableBeanSerializerFactory.class,
                BeanDeserializerFactory.class);
        this.addMapping(TimeOnly.class, "http://www.w3.org/2001/XMLSchema", "time", TimeOnlySerializerFactory.class,
                TimeOnlyDeserializerFactory.class);
        this.addMapping(Currency.class, EncodingConstants.COMMON_NAMESPACE, "Currency", CurrencySerializerFactory.class,
                CurrencyDeserializerFactory.class);
        this.addMapping(ILocation.class, EncodingConstants.COMMON_NAMESPACE, "Location", LocationSerializerFactory.class,
                LocationDeserializerFactory.class);
        this.addMapping(IPlanStatistics.class, EncodingConstants.PLANNING_NAMESPACE, "PlanStatistics", PlanStatisticsSerializerFactory.class,
                PlanStatisticsDeserializerFactory.class);
        this.addMapping(RtLinkData.class, EncodingConstants.TRACKER_NAMESPACE, "LinkedResource", CustomizableBeanSerializerFactory.class,
                BeanDeserializerFactory.class);

    }

    /**
     * Registers the type, then builds both factories for javaType with the QName derived from the
     * name just stored; any failure to find a public (Class, QName) constructor or to create an
     * instance becomes InternalConfigurationException naming the factory class.
     */
    @SuppressWarnings("unchecked")
    private void addMapping(Class javaType, String namespace, String name, Class serClass, Class deserClass)
    {

        if (serClass.isAssignableFrom(SerializerFactory.class))
            throw new InternalConfigurationException("Invalid serializer factory type: " + serClass);
        if (deserClass.isAssignableFrom(DeserializerFactory.class))
            throw new InternalConfigurationException("Invalid serializer factory type: " + deserClass);

        IPrimitiveType type = this.addMapping(javaType, namespace, name);

        // The name was just put into nameMap, so createQName returns a non-null QName here.
        QName qName = createQName(type);

        SerializerFactory ser;

        try
        {
            Constructor constructor = serClass.getConstructor(parameters);
            ser = (SerializerFactory)constructor.newInstance(new Object[] { javaType, qName });
        }
        catch (Exception e)
        {
            throw new InternalConfigurationException("Failed to create factory " + serClass, e);
        }

        DeserializerFactory deser;

        try
        {
            Constructor constructor = deserClass.getConstructor(parameters);
            constructor.newInstance(new Object[] { javaType, qName });
            deser = (DeserializerFactory)constructor.newInstance(new Object[] { javaType, qName });
        }
        catch (Exception e)
        {
            throw new InternalConfigurationException("Failed to create factory " + deserClass, e);
        }

        this.addEncoding(type, ser, deser);

    }

    /**
     * Puts the Java class and namespace into the superclass maps and the local name into nameMap,
     * all under the type TypeFactory gives for javaType, and returns that type so the factories
     * are keyed the same way.
     */
    private IPrimitiveType addMapping(Class javaType, String namespace, String name)
    {
        IPrimitiveType type = typeFactory.getPrimitiveType(javaType);
        super.addMapping(type, namespace, javaType);
        this.nameMap.put(type, name);

        return type;
    }

    private void addEncoding(IPrimitiveType type, SerializerFactory ser, DeserializerFactory deser)
    {
        serMap.put(type, ser);
        deserMap.put(type, deser);
    }

    /**
     * Loads the class named by the type through this class's class loader instead of reading the
     * superclass map; expects the internal PrimitiveType implementation, and on
     * ClassNotFoundException logs the error and returns null.
     */
    protected Class resolveInternal(IType type)
    {
        PrimitiveType primitiveType = (PrimitiveType)type;
        try
        {
            return this.getClass().getClassLoader().loadClass(primitiveType.getTypeName());
        }
        catch (ClassNotFoundException e)
        {
            CydeviaTypeResolverRegistry.LOG.error("Failed to resolve " + type, e);
        }

        return null;
    }

    /**
     * findResolver tests this against the runtime class of a type, so any IPrimitiveType
     * implementation selects this resolver.
     */
    public Class typeClass()
    {
        return IPrimitiveType.class;
    }

    /**
     * Like the factory getters below, returns null for a type not registered in the constructor.
     */
    protected String getName(IType type)
    {
        return (String)this.nameMap.get(type);
    }

    protected DeserializerFactory getDeserializerFactory(IType type)
    {
        return (DeserializerFactory)this.deserMap.get(type);
    }

    protected SerializerFactory getSerializerFactory(IType type)
    {
        return (SerializerFactory)this.serMap.get(type);
    }

    @Override
    public QName getTypeQName(IType type)
    {
        IPrimitiveType primitiveType = (IPrimitiveType)type;
        QName result = createQName(primitiveType);
        // No name means the type was not registered here; the class named by the type is then
        // loaded and looked up in the stored Axis mapping, and a class that cannot be loaded or
        // has no mapping there raises InternalConfigurationException.
        if (result == null)
        {
            String typeName = primitiveType.getTypeName();
            // types without a registered name are looked up in the Axis type mapping
            try
            {
                result = this.typeMapping.getTypeQName(this.getClass().getClassLoader().loadClass(typeName));
            }
            catch (ClassNotFoundException e)
            {
                throw new InternalConfigurationException("Failed to load class", e);
            }
            if (result == null)
                throw new InternalConfigurationException("No mapping registered for " + primitiveType);

        }

        return result;
    }

    /**
     * Combines the namespace kept by the superclass with the registered local name; null when the
     * type has no name, which getTypeQName treats as unregistered.
     */
    private QName createQName(IPrimitiveType type)
    {
        String name = (String)this.nameMap.get(type);
        if (name != null)
            return new QName(getNamespace(type), name);
        return null;
    }

    /**
     * Keeps the mapping before the superclass registers the types, so later getTypeQName fallbacks
     * can use it; every type registered by the constructor has a name, so registration never needs
     * the fallback.
     */
    protected void initializeAxisTypeMapping(TypeMapping typeMapping)
    {
        this.typeMapping = typeMapping;
        super.initializeAxisTypeMapping(typeMapping);
    }
}
