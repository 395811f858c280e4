/*
 * Axis factory that creates DateOnlySerializer instances for the given Java class and XML type.
 */
package com.cydevia.alm.ws.encoding.dateonly;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class DateOnlySerializerFactory extends BaseSerializerFactory {

    public DateOnlySerializerFactory(Class javaType, QName xmlType) {
        super(DateOnlySerializer.class, xmlType, javaType);
    }

}
