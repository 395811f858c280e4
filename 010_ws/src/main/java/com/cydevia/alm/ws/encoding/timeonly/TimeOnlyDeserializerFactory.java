/*
 * Supplies Axis with TimeOnlyDeserializer instances; the base factory takes the XML type before
 * the Java type.
 */
package com.cydevia.alm.ws.encoding.timeonly;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class TimeOnlyDeserializerFactory extends BaseDeserializerFactory {

    public TimeOnlyDeserializerFactory(Class javaType, QName xmlType) {
        super(TimeOnlyDeserializer.class, xmlType, javaType);
    }

}
