/*
 * Writes Currency values as text, and in generated schema describes them as a decimal simple type
 * named currency with two fraction digits.
 */
package com.cydevia.alm.ws.encoding.currency;

import com.cydevia.core.util.types.Currency;

import java.math.BigInteger;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.SimpleSerializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;

public class CurrencySerializer extends SimpleSerializer {

    public CurrencySerializer(Class _javaType, QName _xmlType) {
        // The incoming Java type is not passed on; the superclass is given BigInteger instead.
        super(BigInteger.class, _xmlType);
    }

    @Override
    public String getValueAsString(Object value, SerializationContext context) {
        // The text comes from calling toString on the Currency's value; any other value type fails
        // with a ClassCastException.
        return ((Currency)value).getValue().toString();
    }

    @Override
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element simpleType = types.createElement("simpleType");
        simpleType.setAttribute("name", "currency");
        Element restriction = types.createElement("restriction");
        simpleType.appendChild(restriction);
        // A fractionDigits value of 2 limits schema-valid values to at most two digits after the
        // point, so 12.34 is valid but 12.345 is not.
        restriction.setAttribute("base", "xsd:decimal");
                Element fractionDigits = types.createElement("fractionDigits");
                fractionDigits.setAttribute("value", "2");
                restriction.appendChild(fractionDigits);
        return simpleType;
    }

    @Override
    public String getMechanismType() {
        return "Axis SAX Mechanism";
    }

}
