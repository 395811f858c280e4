/*
 * Axis factory that creates DateOnlyDeserializer instances for the given Java class and XML type.
 */
package com.cydevia.alm.ws.encoding.dateonly;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class DateOnlyDeserializerFactory extends BaseDeserializerFactory {

    public DateOnlyDeserializerFactory(Class javaType, QName xmlType) {
        super(DateOnlyDeserializer.class, xmlType, javaType);
    }

}
