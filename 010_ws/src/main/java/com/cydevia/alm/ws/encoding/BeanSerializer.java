package com.cydevia.alm.ws.encoding;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.utils.BeanPropertyDescriptor;

/**
 * Bean serializer of the web service types; the factories give it the property descriptors to
 * write, so ignored properties stay out.
 */
public class BeanSerializer extends org.apache.axis.encoding.ser.BeanSerializer {

    private static final long serialVersionUID = 1L;

    public BeanSerializer(Class javaType, QName xmlType) {
        super(javaType, xmlType);
    }

    /**
     * The superclass writes exactly these descriptors. Pass the filtered array, not the bean's
     * full set, to keep ignored properties out.
     */
    public BeanSerializer(Class javaType, QName xmlType, TypeDesc typeDesc, BeanPropertyDescriptor[] propertyDescriptor) {
        super(javaType, xmlType, typeDesc, propertyDescriptor);
    }
}
