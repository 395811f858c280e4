/*
 * Reads a currency from SOAP text by letting SimpleDeserializer parse it as a BigDecimal and then
 * wrapping the result in a Currency.
 */
package com.cydevia.alm.ws.encoding.currency;

import com.cydevia.core.util.types.Currency;

import java.math.BigDecimal;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.SimpleDeserializer;

public class CurrencyDeserializer extends SimpleDeserializer {

    public CurrencyDeserializer(Class _javaType, QName _xmlType) {
        // The requested Java type is ignored and parsing always targets BigDecimal, so the text
        // 12.50 becomes BigDecimal 12.50 before it is wrapped.
        super(BigDecimal.class, _xmlType);
    }

    @Override
    public Object makeValue(String source) throws Exception {
        return new Currency((BigDecimal)super.makeValue(source));
    }

}
