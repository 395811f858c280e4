/*
 * Axis factory that produces ContextIdSerializer instances; the superclass expects the XML type
 * before the Java type.
 */
package com.cydevia.alm.ws.encoding.contextid;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class ContextIdSerializerFactory extends BaseSerializerFactory {

    public ContextIdSerializerFactory(Class _javaType, QName _xmlType) {
        super(ContextIdSerializer.class, _xmlType, _javaType);
    }

}
