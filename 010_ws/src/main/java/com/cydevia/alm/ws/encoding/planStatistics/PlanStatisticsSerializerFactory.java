package com.cydevia.alm.ws.encoding.planStatistics;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Suppresses warnings from the raw Class parameters passed to the Axis base factory.
 */
@SuppressWarnings("unchecked")
public class PlanStatisticsSerializerFactory extends BaseSerializerFactory {
    private static final long serialVersionUID = 1L;

    /**
     * Construct a factory for complex type PlanStatisticsSerializer & co.
     * @param javaType the Java type for this factory to handle
     */
    public PlanStatisticsSerializerFactory(@NotNull Class javaType, @NotNull QName xmlType) {
        // The base factory takes the serializer class, then the XML type, then the Java type,
        // unlike this constructor.
        super(PlanStatisticsSerializer.class, xmlType, javaType);
    }

    /**
     * Static factory method through which Axis builds this factory for a type mapping.
     */
    public static SerializerFactory create(Class javaType, QName xmlType) {
        return new PlanStatisticsSerializerFactory(javaType, xmlType);
    }

}
