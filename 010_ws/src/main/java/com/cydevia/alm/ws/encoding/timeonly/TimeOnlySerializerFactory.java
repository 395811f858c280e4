/*
 * Supplies Axis with TimeOnlySerializer instances; the base factory takes the XML type before the
 * Java type.
 */
package com.cydevia.alm.ws.encoding.timeonly;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class TimeOnlySerializerFactory extends BaseSerializerFactory {

    public TimeOnlySerializerFactory(Class javaType, QName xmlType) {
        super(TimeOnlySerializer.class, xmlType, javaType);
    }

}
