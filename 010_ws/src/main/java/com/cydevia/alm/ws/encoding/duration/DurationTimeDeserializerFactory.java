/*
 * Axis factory that creates DurationTimeDeserializer instances for the given Java class and XML
 * type.
 */
package com.cydevia.alm.ws.encoding.duration;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class DurationTimeDeserializerFactory extends BaseDeserializerFactory {

    public DurationTimeDeserializerFactory(Class javaType, QName xmlType) {
        super(DurationTimeDeserializer.class, xmlType, javaType);
    }

}
