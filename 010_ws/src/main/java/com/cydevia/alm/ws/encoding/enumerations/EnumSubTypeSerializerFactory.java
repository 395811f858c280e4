/*
 * Axis factory that creates EnumSubTypeSerializer instances for the given Java class and XML type.
 */
package com.cydevia.alm.ws.encoding.enumerations;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class EnumSubTypeSerializerFactory  extends BaseSerializerFactory {

    public EnumSubTypeSerializerFactory(Class javaType, QName xmlType) {
        super(EnumSubTypeSerializer.class, xmlType, javaType);
    }
}
