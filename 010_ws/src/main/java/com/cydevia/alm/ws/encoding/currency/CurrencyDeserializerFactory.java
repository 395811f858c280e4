/*
 * Axis factory that creates CurrencyDeserializer instances, passing the XML type before the Java
 * type as the superclass expects.
 */
package com.cydevia.alm.ws.encoding.currency;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class CurrencyDeserializerFactory extends BaseDeserializerFactory {

    public CurrencyDeserializerFactory(Class _javaType, QName _xmlType) {
        super(CurrencyDeserializer.class, _xmlType, _javaType);
    }

}
