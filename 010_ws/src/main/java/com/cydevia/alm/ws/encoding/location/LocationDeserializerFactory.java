package com.cydevia.alm.ws.encoding.location;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class LocationDeserializerFactory extends BaseDeserializerFactory {

    /**
     * Constructor.
     * 
     * @param javaType the target class
     * @param xmlType the QName of the element being deserialized
     */
    public LocationDeserializerFactory(Class javaType, QName xmlType) {
        // The base factory takes the deserializer class first and the Java type last, which is the
        // reverse of this constructor's order.
        super(LocationDeserializer.class, xmlType, javaType);
    }

}
