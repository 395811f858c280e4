/*
 * Axis serializer factory that builds CustomFieldSerializer instances for the given Java class and
 * XML type through BaseSerializerFactory.
 */
package com.cydevia.alm.ws.encoding.customfields_new;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class CustomFieldSerializerFactory extends BaseSerializerFactory {

    public CustomFieldSerializerFactory(Class javaType, QName xmlType) {
        super(CustomFieldSerializer.class, xmlType, javaType);
    }
}
