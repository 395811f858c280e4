/*
 * Axis factory that creates DurationTimeSerializer instances for the given Java class and XML
 * type.
 */
package com.cydevia.alm.ws.encoding.duration;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class DurationTimeSerializerFactory extends BaseSerializerFactory {

    public DurationTimeSerializerFactory(Class javaType, QName xmlType) {
        super(DurationTimeSerializer.class, xmlType, javaType);
    }

}
