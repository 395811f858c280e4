/*
 * Axis serializer factory producing StringExtensionSerializer instances; its public (Class, QName)
 * constructor is the one PrimitiveTypeResolver finds by reflection.
 */
package com.cydevia.alm.ws.encoding;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class StringExtensionSerializerFactory extends BaseSerializerFactory
{
    @SuppressWarnings("unchecked")
    public StringExtensionSerializerFactory(Class javaType, QName xmlType)
    {
        super(StringExtensionSerializer.class, xmlType, javaType);
    }
}
