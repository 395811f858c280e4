package com.cydevia.alm.ws.encoding.currency;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

/**
 * Builds CurrencySerializer instances for the registered Java and XML types.
 */
public class CurrencySerializerFactory extends BaseSerializerFactory {

    public CurrencySerializerFactory(Class _javaType, QName _xmlType) {
        super(CurrencySerializer.class, _xmlType, _javaType);
    }

}
