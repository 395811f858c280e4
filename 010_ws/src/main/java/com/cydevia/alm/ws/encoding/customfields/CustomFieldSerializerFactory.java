/*
 * Axis factory that produces CustomFieldSerializer instances, passing the XML type before the Java
 * type as the superclass expects.
 */
package com.cydevia.alm.ws.encoding.customfields;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class CustomFieldSerializerFactory extends BaseSerializerFactory {

    public CustomFieldSerializerFactory(Class _javaType, QName _xmlType) {
        super(CustomFieldSerializer.class, _xmlType, _javaType);
    }
}
