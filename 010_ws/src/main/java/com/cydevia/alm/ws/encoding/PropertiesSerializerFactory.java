/*
 * Axis serializer factory producing PropertiesSerializer instances; takes (javaType, xmlType) and
 * passes them on in the base class's order.
 */
package com.cydevia.alm.ws.encoding;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class PropertiesSerializerFactory extends BaseSerializerFactory
{
    public PropertiesSerializerFactory(Class javaType, QName xmlType)
    {
        super(PropertiesSerializer.class, xmlType, javaType);
    }
}
