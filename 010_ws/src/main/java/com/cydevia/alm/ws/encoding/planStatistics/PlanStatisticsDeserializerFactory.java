package com.cydevia.alm.ws.encoding.planStatistics;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Suppresses warnings from the raw Class parameters passed to the Axis base factory.
 */
@SuppressWarnings("unchecked")
public class PlanStatisticsDeserializerFactory extends BaseDeserializerFactory {

    private static final long serialVersionUID = 1L;

    /**
     * Construct a factory for complex type PlanStatisticsDeserializer & co.
     * @param javaType the Java type for this factory to handle
     */
    public PlanStatisticsDeserializerFactory(@NotNull Class javaType, @NotNull QName xmlType) {
        // The argument order differs from this constructor's: the base factory takes the
        // deserializer class, then the XML type, then the Java type.
        super(PlanStatisticsDeserializer.class, xmlType, javaType);
    }

    /**
     * Static factory method through which Axis builds this factory for a type mapping.
     */
    public static DeserializerFactory create(Class javaType, QName xmlType) {
        return new PlanStatisticsDeserializerFactory(javaType, xmlType);
    }

}
